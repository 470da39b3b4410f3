/*
 * Bundles a film stack with a set of offset parameters so the pair can be stored as one
 * Serializable record. The constructor turns the offsets XML element into a text string, and
 * getOffsetsData parses that string back into a new element on each call. getFilmstack and clone
 * return copies of the film stack, so callers of those methods work on a copy and not on the held
 * instance.
 */
package lordano.core.Store;

import java.io.Serializable;
import java.io.StringReader;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.core.Ellipsometry.FilmStack;

public class CalcRecipeData implements Serializable, Cloneable {
    
    private static Category logger = Category.getInstance(CalcRecipeData.class
            .getName());

    /**
     * Kept fixed so that instances serialized earlier still deserialize; changing it makes Java
     * reject them with InvalidClassException.
     */
    static final long serialVersionUID = -1824743585490976257L;

    private FilmStack m_flm;

    private String m_comment;

    private String m_name;

    /**
     * The offsets are held as XML text rather than as an Element; the field is null when
     * serializeOffsets failed.
     */
    private String m_offsets;

    public CalcRecipeData(FilmStack flm, Element params) {
        this.m_flm = flm;
        this.m_offsets = serializeOffsets(params);
        // The default name derives from the stack, e.g. a stack named Si gives Si_rec.
        this.m_name = flm.getName() + "_rec";
        this.m_comment = "no comment";
    }

    /**
     * Returns the element printed as an XML document string, or null after logging when output
     * fails.
     */
    private String serializeOffsets(Element parOffsets) {
        String offsets = null;
        // The element becomes the root of a new Document; this step sits outside the try, so its
        // exceptions reach the constructor.
        Document doc = new Document(parOffsets);
        try {
            // Uses a one-space indent with new lines, and text normalization trims and collapses
            // whitespace in text content.
            XMLOutputter xout = new XMLOutputter(" ", true);
            xout.setTextNormalize(true);
            offsets = xout.outputString(doc);
        } catch (Exception ex) {
            logger.error(
                    "Problem converting XML document with parameters offset to String",
                    ex);
        }
        return offsets;
    }

    public void setName(String name) {
        this.m_name = name;
    }

    public void setComment(String comment) {
        this.m_comment = comment;
    }

    public String getName() {
        return this.m_name;
    }

    public String getComment() {
        return this.m_comment;
    }

    /**
     * Hands out a clone so the stored stack is not edited through the result; returns null if
     * cloning is refused.
     */
    public FilmStack getFilmstack() {
        try {
            return (FilmStack) this.m_flm.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * Parses without validation on every call, so each caller gets its own element tree.
     */
    public Element getOffsetsData() {
        Element offsetData = null;
        try {
            SAXBuilder sb = new SAXBuilder(false);
            // A null m_offsets makes the StringReader constructor throw; the catch logs it and the
            // method returns null.
            Document doc = sb.build(new StringReader(m_offsets));
            if (doc != null)
                offsetData = doc.getRootElement();
        } catch (Exception ex) {
            logger.error(
                    "Problem converting String DB record to XML document with parameters offset",
                    ex);
        }
        return offsetData;
    }

    /**
     * Deep copy: the film stack is cloned and each string is copied. On CloneNotSupportedException
     * the result is null.
     */
    public Object clone() {
        CalcRecipeData crd = null;
        try {
            crd = (CalcRecipeData) super.clone();
            crd.m_flm = (FilmStack) m_flm.clone();
            crd.m_offsets = new String(m_offsets);
            crd.m_name = new String(m_name);
            crd.m_comment = new String(m_comment);
        }
		catch (CloneNotSupportedException cnse)
		{
		}
        return crd;
    }
}
