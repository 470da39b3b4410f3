package lordano.ui.dialog;

/**
 * All "reactable" classes should implement this interface
 */
public interface UpdatableTargetInt
{
    /**
     * Updates the content with the dispatched data
     * @param dt dispatched data
     */
    public void updateContent(Object dt);
}
