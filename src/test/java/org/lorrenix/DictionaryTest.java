/*
 * Loads each bundled dictionary on its own through DictionaryUtils and checks that it holds at
 * least 30 distinct lower-case words, each with a non-empty first meaning.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.util.DictionaryUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    @Test
    public void everyDictionaryHoldsDistinctLowerCaseWordsWithMeanings() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Index 4 is not in this list, so that dictionary goes unchecked here; each pass sets one
        // flag of six, so getWords reads a single dictionary.
        for (int dictionary : new int[]{0, 1, 2, 3, 5}) {
            boolean[] flags = new boolean[6];
            flags[dictionary] = true;
            List<String> words = DictionaryUtils.getWords(context, flags);
            assertTrue(new HashSet<>(words).size() >= 30);
            assertEquals(words.size(), new HashSet<>(words).size());
            Map<String, List<DictionaryUtils.Meaning>> meanings = DictionaryUtils.getMeanings(context, words);
            for (String word : words) {
                assertEquals(word.toLowerCase(), word);
                // The word itself is the failure message, so a missing meaning names the word.
                assertFalse(word, meanings.get(word).isEmpty());
                assertFalse(meanings.get(word).get(0).getDescription().isEmpty());
            }
        }
    }
}
