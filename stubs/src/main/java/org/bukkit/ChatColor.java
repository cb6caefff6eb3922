// Stand-in for the Paper server API.
package org.bukkit;

public final class ChatColor {
  private ChatColor() {}

  /** Turns the given character before a colour or format code into the section sign. */
  public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
    char[] chars = textToTranslate.toCharArray();
    for (int i = 0; i < chars.length - 1; i++) {
      if (chars[i] == altColorChar && "0123456789abcdefklmnorx".indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
        chars[i] = '\u00A7';
        chars[i + 1] = Character.toLowerCase(chars[i + 1]);
      }
    }
    return new String(chars);
  }
}
