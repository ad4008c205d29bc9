package art.servers.gui;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * Window of a server run with a screen: one tab per device controller.
 */
public class ServerWindow extends JFrame
{
	private ArticPanel articPanel = new ArticPanel();

	public ArticPanel getArticPanel()
	{
		return articPanel;
	}

	public static class ArticPanel extends JTabbedPane
	{
		public void removeTab(String title)
		{
			int index = indexOfTab(title);
			if (index >= 0) removeTabAt(index);
		}
	}
}
