package art.library.persistence;

import art.library.persistence.annotations.Column;
import art.library.persistence.annotations.Table;

/**
 * A small stored class for the persistence tests; each test class uses its own table.
 */
@Table(name = "PERSISTENCE_TEST_ITEMS", json = "VALUE")
public class Item
{
	@Column(name = "Name", primary = true, notnull = true)
	public String name = null;

	@Column(name = "Count")
	public int count = 0;

	public Item()
	{
	}

	public Item(String name, int count)
	{
		this.name = name;
		this.count = count;
	}
}
