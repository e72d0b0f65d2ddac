// Stand-in for javasqlite's SQLite.Exception (not served by any registry): the checked error of the SQLite binding.
package SQLite;

public class Exception extends java.lang.Exception {
    private static final long serialVersionUID = 1L;

    public Exception(String message) {
        super(message);
    }
}
