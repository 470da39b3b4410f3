package lordano.utils;

import org.jdom.Element;

/**
 * Holds the jdom element being assembled (see PropertiesCntl.createElement).
 */
public class ElementBuilderUtil {
  private Element element;

  public ElementBuilderUtil(Element element) {
    this.element = element;
  }

  public Element getElement() {
    return element;
  }

  public void setElement(Element element) {
    this.element = element;
  }
}
