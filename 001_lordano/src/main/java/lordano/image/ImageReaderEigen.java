/*
 * Declares one method through which an implementing reader hands back an ImagePlusEigen.
 */
package lordano.image;

public interface ImageReaderEigen
{
	public abstract ImagePlusEigen getImage();
}
