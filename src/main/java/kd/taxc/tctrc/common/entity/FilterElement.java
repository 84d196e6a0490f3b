package kd.taxc.tctrc.common.entity;

/**
 * One element compared by a data-compare risk, as JSON: {"element":{"id":"101"}}.
 */
public class FilterElement {
    private Element element;

    public Element getElement() {
        return element;
    }

    public static class Element {
        private String id;

        public String getId() {
            return id;
        }
    }
}
