/*
 * Loads word lists and word meanings from encrypted raw resources, and turns dictionary selections
 * into display names and interop enum values. getWords decrypts each selected dictionary resource
 * line by line and keeps the combined list in a static map keyed by the selection pattern.
 * getMeanings unzips an encrypted archive of per-word text files into Meaning lists, and its
 * overload supplies a placeholder when a word has none. Both readers decrypt through the nested
 * CipherStreamUtil, which builds a DES cipher from a fixed key string. A selection is either a
 * boolean array or a string of '0'/'1' characters, where position i stands for dictionary i.
 */
package org.lorrenix.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.lorrenix.Logger;
import org.lorrenix.R;
import org.lorrenix.api.model.InteropDictionary;

public class DictionaryUtils {
    /**
     * Holds word lists keyed by the '0'/'1' string built in getWords and kept for the life of the
     * process. Callers only ever receive copies of a stored list, so they can't alter a cached
     * entry.
     */
    private static Map<String, List<String>> CACHE = new HashMap<>();

    /**
     * Returns the words of every selected dictionary, one trimmed line per word, in dictionary
     * order and then file order; blank lines become empty strings. Without a cache hit the array
     * needs at least six entries, because index 5 is read. For the flags
     * {true,false,true,false,false,false} the key is "101000", and a second call with the same
     * flags returns a fresh copy without reading any resource.
     */
    public static List<String> getWords(Context context, boolean[] dictionaries) {
        StringBuilder key = new StringBuilder();
        for (boolean dictionary : dictionaries) {
            key.append(dictionary ? '1' : '0');
        }
        List<String> cached = CACHE.get(key.toString());
        if (cached != null) {
            return new ArrayList<>(cached);
        }

        // Resources are opened here but read in the loop below, and each one is closed when its
        // BufferedReader closes at the end of its try block.
        List<InputStream> dictionaryInputStreams = new ArrayList<>();
        if (dictionaries[0]) {
            dictionaryInputStreams.add(context.getResources().openRawResource(R.raw.dictionary0_ru));
        }
        if (dictionaries[1]) {
            dictionaryInputStreams.add(context.getResources().openRawResource(R.raw.dictionary1_ru));
        }
        if (dictionaries[2]) {
            dictionaryInputStreams.add(context.getResources().openRawResource(R.raw.dictionary2_ru));
        }
        if (dictionaries[3]) {
            dictionaryInputStreams.add(context.getResources().openRawResource(R.raw.dictionary3_ru));
        }
        if (dictionaries[5]) {
            dictionaryInputStreams.add(context.getResources().openRawResource(R.raw.dictionary5_ru));
        }

        List<String> words = new ArrayList<>();
        for (InputStream dictionaryInputStream : dictionaryInputStreams) {
            // Bytes are decrypted first and then decoded with the platform default charset, since
            // InputStreamReader gets no explicit charset.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(CipherStreamUtil.newCipherInputStream(dictionaryInputStream)))) {
                String line;
                while ((line = br.readLine()) != null) {
                    words.add(line.trim());
                }
            } catch (IOException e) {
                // The exception escapes before CACHE.put, so nothing is stored for this key and
                // the next call reads the resources again.
                throw new RuntimeException("Can't read dictionary.", e);
            }
        }
        CACHE.put(key.toString(), words);
        return new ArrayList<>(words);
    }

    /**
     * Joins the names of the positions holding '1' with ", " in index order and skips any other
     * character. For "110001" the result is the names for indexes 0, 1 and 5.
     */
    public static String getNames(String dictionaries) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < dictionaries.length(); i++) {
            if (dictionaries.charAt(i) == '1') {
                if (s.length() > 0) {
                    s.append(", ");
                }
                switch (i) {
                    case 0:
                        s.append("детский");
                        break;
                    case 1:
                        s.append("простой");
                        break;
                    case 2:
                        s.append("средний");
                        break;
                    case 3:
                        s.append("сложный");
                        break;
                    case 4:
                        s.append("избранное");
                        break;
                    case 5:
                        s.append("кандибобер");
                        break;
                }
            }
        }
        return s.toString();
    }

    /**
     * Maps each '1' position to the InteropDictionary constant with that ordinal, so "0101" yields
     * values()[1] and values()[3]. A '1' at a position with no matching constant throws
     * ArrayIndexOutOfBoundsException.
     */
    public static List<InteropDictionary> getInteropDictionaries(String dictionaries) {
        List<InteropDictionary> list = new ArrayList<>();
        for (int i = 0; i < dictionaries.length(); i++) {
            if (dictionaries.charAt(i) == '1') {
                list.add(InteropDictionary.values()[i]);
            }
        }
        return list;
    }

    /**
     * Reads the whole encrypted zip archive once and parses only the entries named after the
     * requested words, lowercased and given a ".txt" suffix. The map keys are entry names without
     * that suffix, so the word "Cat" is found under "cat". Words that have no entry get no key.
     */
    public static Map<String, List<Meaning>> getMeanings(Context context, List<String> words) throws IOException {
        Logger.info("DictionaryUtils.getMeanings 1.");
        Set<String> names = new HashSet<>();
        for (String term : words) {
            names.add(term.toLowerCase() + ".txt");
        }

        Logger.info("DictionaryUtils.getMeanings 2.");
        Map<String, List<Meaning>> definitions = new HashMap<>();
        ZipInputStream zis = new ZipInputStream(CipherStreamUtil.newCipherInputStream(context.getResources().openRawResource(R.raw.meanings)));
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            String name = ze.getName();
            // The length check keeps the substring below from going negative; an entry named only
            // ".txt" is skipped.
            if (names.contains(name) && name.length() > 4) {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int count;
                // read returns -1 at the end of the current entry, which ends the copy for this
                // entry only.
                while ((count = zis.read(buffer)) > 0) {
                    baos.write(buffer, 0, count);
                }
                String rows = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                // Runs of CR and LF count as one break, so blank lines never take up a row index.
                String lines[] = rows.split("[\r\n]+");
                int meaningCount = 0;
                // An empty or unparsable first row leaves meaningCount at 0, and an empty list is
                // stored for the word.
                try {
                    meaningCount = Integer.parseInt(lines[0]);
                } catch (Exception e) {
                    // Do nothing
                }
                List<Meaning> wordlist = new ArrayList<>(meaningCount);
                for (int i = 0; i < meaningCount; i++) {
                    // Meaning i is on rows 2i+1 and 2i+2, so a count of 2 reads rows 1–2 and 3–4.
                    String word = lines[i * 2 + 1].trim();
                    String description = lines[i * 2 + 2].trim();
                    wordlist.add(new Meaning(word, description));
                }
                definitions.put(name.substring(0, name.length() - 4), wordlist);
            }
            // Skips whatever is left of the entry, matched or not, before moving to the next one.
            zis.closeEntry();
        }
        Logger.info("DictionaryUtils.getMeanings 3.");
        // Closing the zip stream also closes the decrypting stream and the raw resource under it.
        zis.close();
        Logger.info("DictionaryUtils.getMeanings 4.");
        return definitions;
    }

    /**
     * Looks up the word by exact key, so it must already be in the lowercased form the other
     * getMeanings uses. A missing key or an empty list yields one Meaning with a fixed
     * "unavailable" description, so the result is never empty.
     */
    public static List<Meaning> getMeanings(Map<String, List<Meaning>> meanings, String word) {
        if (!meanings.containsKey(word) || meanings.get(word).isEmpty()) {
            return Collections.singletonList(new Meaning(word, "Значение недоступно"));
        } else {
            return meanings.get(word);
        }
    }

    /**
     * Immutable pair of a word and its description, read from one row pair of a meanings entry or
     * made as a placeholder.
     */
    public final static class Meaning {
        private final String word;
        private final String description;

        public Meaning(String word, String description) {
            this.word = word;
            this.description = description;
        }

        public String getWord() {
            return word;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Wraps streams with a DES cipher keyed from the UTF-8 bytes of a fixed string. Each call
     * builds a new Cipher, so no two streams share cipher state.
     */
    private static class CipherStreamUtil {
        private static final String PASSWORD = "DICTIONARY_KEY_PLACEHOLDER";

        private static Cipher newCipher(int opmode)
                throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException {
            // "DES" given without mode or padding leaves both to the security provider's defaults.
            Cipher cipher = Cipher.getInstance("DES");
            // DESKeySpec uses the first 8 bytes of the array and throws InvalidKeyException if
            // there are fewer.
            SecretKey key = SecretKeyFactory.getInstance("DES").
                    generateSecret(new DESKeySpec(PASSWORD.getBytes(StandardCharsets.UTF_8)));
            cipher.init(opmode, key);
            return cipher;
        }

        /**
         * Encrypting counterpart of newCipherInputStream, with the same key; setup failures become
         * unchecked.
         */
        private static OutputStream newCipherOutputStream(OutputStream os) {
            try {
                return new CipherOutputStream(os, newCipher(Cipher.ENCRYPT_MODE));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Decrypts as bytes are read. Checked setup exceptions are wrapped, so callers deal only
         * with IOException from the actual reads.
         */
        private static InputStream newCipherInputStream(InputStream is) {
            try {
                return new CipherInputStream(is, newCipher(Cipher.DECRYPT_MODE));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
