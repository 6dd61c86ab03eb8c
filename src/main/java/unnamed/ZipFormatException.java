package unnamed;

/**
 * A comic archive whose content is not a readable ZIP.
 */
public class ZipFormatException extends Exception {

    public ZipFormatException() {
    }

}
