package art.library.vmsboard;

/**
 * The page a VMS message shows. Here it is only carried as the "Board document" of a command
 * message, so it holds no members of its own.
 */
public class BoardDocument
{
}
