/*
 * Orders string keys by the label MainActivity shows for each one, using a Collator so the order
 * follows the locale's rules.
 */
package app.progress;

import cv.nguoiquanli.notiksb.MainActivity;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public final class LocalizedNameComparator implements Comparator {
    public final MainActivity activity;
    public final Collator collator;
    public final HashMap tagsByName;

    public LocalizedNameComparator(MainActivity mainactivity, Collator collator, HashMap hashmap) {
        this.activity = mainactivity;
        this.collator = collator;
        this.tagsByName = hashmap;
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        String s = (String)obj;
        String s1 = (String)obj1;
        // Each key's tag list comes from tagsByName and is null when the key has no entry there.
        String label = activity.getGroupTitle(s, (List)tagsByName.get(s));
        String label1 = activity.getGroupTitle(s1, (List)tagsByName.get(s1));
        int k = collator.compare(label, label1);
        if(k != 0)
            return k;
        // Keys with equal labels fall back to the keys' own natural order, so distinct keys never
        // compare as equal and the order is consistent.
        return s.compareTo(s1);
    }

}
