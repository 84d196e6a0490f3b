package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ElementUtil {
    private static final Pattern ELEMENT_REFERENCE = Pattern.compile("\\[([^\\[\\]]*)]");

    /**
     * The element references of a formula, written [name|code], in order and without the brackets:
     * "[a|E1]+[b|E2]" gives "a|E1" and "b|E2".
     */
    public static List<String> getFormulaElementInfo(String fjson) {
        List<String> elementInfos = new ArrayList<>();
        Matcher matcher = ELEMENT_REFERENCE.matcher(fjson);
        while (matcher.find()) {
            elementInfos.add(matcher.group(1));
        }
        return elementInfos;
    }
}
