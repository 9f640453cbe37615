package syrozo;

/**
 * One directory element of the input file: the path of a directory to search for keystores.
 */
public class KeyDirectory {

    private final String path;

    public KeyDirectory(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
