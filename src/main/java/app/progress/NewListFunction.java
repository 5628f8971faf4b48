/*
 * Function that ignores its String argument and returns a new empty ArrayList each call, such as
 * for a computeIfAbsent mapping.
 */
package app.progress;

import java.util.ArrayList;
import java.util.function.Function;

public final class NewListFunction implements Function {
    @Override
    public Object apply(Object obj) {
        String s = (String) obj;
        return new ArrayList();
    }

}
