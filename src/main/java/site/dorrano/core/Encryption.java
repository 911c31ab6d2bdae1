/*
 * Shifts letters through the alphabet by a given amount, wrapping within their case, and copies
 * every other character unchanged; decryption reuses encryption with the complementary shift.
 */
package site.dorrano.core;

public class Encryption {

    public static String encryptString(String st,int offset)
    {
        return caesarEncrypt(st,offset);
    }
    public static String decryptString(String st,int offset)
    {
        return caesarDecrypt(st,offset);
    }

    private static String caesarEncrypt(String message, int shift) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < message.length(); i++) {
            int character = message.charAt(i);
            if (Character.isUpperCase(character)) {
                character -= 'A';
                // With shift 3, 'y' becomes (24+3)%26 = 1, which is 'b'.
                character = (character + shift) % 26;
                character += 'A';
            } else if (Character.isLowerCase(character)) {
                character -= 'a';
                character = (character + shift) % 26;
                character += 'a';
            }
            result.append((char)character);
        }
        return result.toString();
    }

    private static String caesarDecrypt(String message, int shift) {
        // Shifting by 26 - shift completes the cycle; for shift 3, the shift 23 turns 'b' back
        // into (1+23)%26 = 24, which is 'y'.
        int inverseShift = 26 - shift;
        return caesarEncrypt(message, inverseShift);
    }
}
