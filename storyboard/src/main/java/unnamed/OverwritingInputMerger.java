/*
 * Copies each input's key-value map into one HashMap in list order, so for a key found in inputs 1
 * and 3, input 3's value wins. An empty list gives empty Data.
 */
package unnamed;

import androidx.work.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges the inputs of work in order: a key of a later input overwrites the same key of an
 * earlier one. WorkManager's default merger.
 */
public final class OverwritingInputMerger extends InputMerger {
    @Override
    public Data merge(List list) {
        Map<String, Object> merged = new HashMap<>();
        for (Object input : list) {
            merged.putAll(((Data) input).getKeyValueMap());
        }
        return new Data(merged);
    }
}
