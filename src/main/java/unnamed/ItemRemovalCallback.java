package unnamed;

// Told by ComicsAdapter.removeItem when a removal starts and when its undo window ends
public interface ItemRemovalCallback {

    void beginRemoval();

    void finishRemoval();
}
