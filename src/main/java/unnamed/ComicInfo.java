package unnamed;

/**
 * What is stored for one comic: reading position, state, modes and downloaded info.
 */
public class ComicInfo {

    public String title;
    public int page;
    public int pageCount;
    public int frame;
    public String state;
    public String manga;
    public String regular;
    public String titleInfo;
    public String rating;
    public String info;
    public int cleanVersion;
}
