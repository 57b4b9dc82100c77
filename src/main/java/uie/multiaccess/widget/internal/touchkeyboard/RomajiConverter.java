/*
 * Converts Latin letters to kana by greedy lookup in three resource-loaded tables, keyed by one,
 * two and three letters, plus two built-in rules: 'n' before another consonant, and a doubled
 * consonant. One shared instance is built from the Resources first passed to getInstance. After
 * that, convert only reads the loaded tables and sets.
 */
package uie.multiaccess.widget.internal.touchkeyboard;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.TreeSet;

import uie.multiaccess.R;

/**
 * RomajiConverter Reads resources to determine appropriate conversions from
 * Roman-alphabet to hiragana.
 */
public final class RomajiConverter {

  /**
   * Only a character in this set can start a lookup; any other character at that position is
   * copied to the output unchanged.
   */
  private final TreeSet<Character> acceptableChars;

  /**
   * Each map is keyed by romaji strings of one length and is filled from pairs in a string-array
   * resource.
   */
  private final HashMap<String, String> oneLetterMap;
  private final HashMap<String, String> twoLetterMap;
  private final HashMap<String, String> threeLetterMap;

  /**
   * Lowercase consonants, with 'y' included, used by the 'n' rule and the doubled-consonant rule.
   */
  private final TreeSet<Character> consonants;
  
  private static RomajiConverter instance = null;

  /**
   * The first call fixes the instance; later calls return it and ignore their argument.
   */
  public static RomajiConverter getInstance(Resources res) {
    if (instance == null) {
      instance = new RomajiConverter(res);
    }
    return instance;
  }
  
  private RomajiConverter(Resources resources) {

    this.acceptableChars = loadAcceptableChars(resources);
    this.oneLetterMap = loadConversionMap(resources,
        R.array.hiragana_one_letter_conversions);
    this.twoLetterMap = loadConversionMap(resources,
        R.array.hiragana_two_letter_conversions);
    this.threeLetterMap = loadConversionMap(resources,
        R.array.hiragana_three_letter_conversions);

    this.consonants = new TreeSet<Character>();
    for (char ch : "bcdfghjklmnpqrstvwxyz".toCharArray()) {
      consonants.add(new Character(ch));
    }
  }

  /**
   * Returns null, not an empty string, for null or empty input. Each round reads one to three
   * characters as a group, and only the first character of the group is checked against the
   * acceptable set.
   */
  public String convert(String source) {
    String result = null;
    if (source != null && source.length() > 0) {
      StringBuilder resultBuffer = new StringBuilder();
      int sourceIndex = 0;
      int sourceLength = source.length();
      while (sourceIndex < sourceLength) {
        char ch = source.charAt(sourceIndex++);
        boolean converted = false;
        String charString = null;

        // If this character isn't a valid input character, copy it directly and
        // advance.
        if (!acceptableChars.contains(ch)) {
          resultBuffer.append(ch);
          continue;
        }

        // Accumulates the letters of the current group; if no rule matches, it is also what gets
        // copied out unchanged.
        StringBuilder targetBuffer = new StringBuilder();
        targetBuffer.append(ch);
        charString = targetBuffer.toString();

        if (oneLetterMap.containsKey(charString)) {
          resultBuffer.append(oneLetterMap.get(charString));
          converted = true;
        } else if (sourceIndex < sourceLength) {
          targetBuffer.append(source.charAt(sourceIndex++));
          charString = targetBuffer.toString();
          if (twoLetterMap.containsKey(charString)) {
            resultBuffer.append(twoLetterMap.get(charString));
            converted = true;
          }
          else if (targetBuffer.charAt(0) == 'n'
              && consonants.contains(targetBuffer.charAt(1))
              && targetBuffer.charAt(1) != 'y') {
            // This relies on the two-letter table having an "nn" entry. 'y' is excluded so that a
            // group such as "nya" goes on to the three-letter lookup.
            resultBuffer.append(twoLetterMap.get("nn"));
            converted = true;
            sourceIndex--; // 'n' followed by a consonant=="nn + the consonant"
                           // in kana, so keep the second consonant for a second
                           // go-round.
          } else if (targetBuffer.charAt(0) == targetBuffer.charAt(1)
              && consonants.contains(targetBuffer.charAt(0))) {
            // This relies on the three-letter table having an "xtu" entry. For "kka", with no "k"
            // or "kk" entries, this branch emits that value and steps back, so the next round
            // starts at the second 'k' and reads "ka".
            resultBuffer.append(threeLetterMap.get("xtu"));
            converted = true;
            sourceIndex--; // Double consonants are represented by ("xtu" + that
                           // consonant), so keep the second consonant for a
                           // second
                           // go-round.
          } else if (sourceIndex < sourceLength) {
            // Three letters are consumed here even when the lookup fails, with no backtracking to
            // shorter groups.
            targetBuffer.append(source.charAt(sourceIndex++));
            charString = targetBuffer.toString();
            if (threeLetterMap.containsKey(charString)) {
              resultBuffer.append(threeLetterMap.get(charString));
              converted = true;
            }
          }
        }
        // For example, an unmatched "xyz" is copied as all three letters, and conversion resumes
        // after the 'z'.
        if (!converted) {
          resultBuffer.append(charString);
        }
      }
      result = resultBuffer.toString();
    }
    return result;
  }

  /**
   * Only the first character of each resource entry is used.
   */
  private static TreeSet<Character> loadAcceptableChars(Resources res) {
    String[] acceptableChars = res
        .getStringArray(R.array.hiragana_acceptable_characters);
    TreeSet<Character> result = new TreeSet<Character>();
    for (String s : acceptableChars) {
      result.add(s.charAt(0));
    }
    return result;
  }

  /**
   * The array is read as key, value pairs, so {"a","A","b","B"} gives a→A and b→B. An odd-length
   * array yields an empty map, and a repeated key keeps its later value.
   */
  private static HashMap<String, String> loadConversionMap(Resources res,
      int resourceId) {
    HashMap<String, String> result = new HashMap<String, String>();
    String[] conversions = res.getStringArray(resourceId);

    // Conversions array must have an even number of values, mapping
    // latinChar -> hiraganaChar
    if (conversions.length % 2 == 0) {
      for (int i = 0; i < conversions.length; i += 2) {
        result.put(conversions[i], conversions[i + 1]);
      }
    }

    return result;
  }

}
