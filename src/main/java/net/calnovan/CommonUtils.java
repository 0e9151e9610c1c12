/*
 * Static helpers: random bytes and ints from one shared SecureRandom, argument checks that throw
 * IllegalArgumentException, copying byte and object arrays into new lengths, base-31 digit
 * appending, and closing a group of channels through one delegated call.
 */
package net.calnovan;

import shared.io.nio.channel.Logger;

import net.calnovan.function.Getter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.channels.SelectableChannel;
import java.security.SecureRandom;

public class CommonUtils {
    public static final SecureRandom random = new SecureRandom();

    /**
     * Throws IllegalArgumentException with the message returned by the Getter when condition is
     * false; the Getter is built before the check, so one is created on every call.
     */
    public static void require(boolean condition, String message) {
        Getter supplier = new StringMessage(message);
        if (!condition) throw new IllegalArgumentException((String) supplier.get());
    }

    public static byte[] randomBytes(int length) {
        byte[] result = new byte[length];
        random.nextBytes(result);
        return result;
    }

    /**
     * Copies input into the start of a new zero-filled array of the given size; a null input
     * yields an all-zero array of that size.
     */
    public static byte[] resizeBytes(byte[] input, int size) {
    	byte[] newResult = new byte[size];
    	
    	if (input != null) System.arraycopy(input, 0, newResult, 0, input.length);
    	
    	return newResult;
    }
    
    public static int randomInt() {
        return random.nextInt();
    }
    
    /**
     * A missing slot stays null. With padZeroAtLeft, growing moves the elements to the end and
     * shrinking keeps the last size elements; without it, growing keeps them at the start and
     * shrinking keeps the first.
     */
    public static <T> T[] resizeArray(Class<T> clazz, T[] input, int size, boolean padZeroAtLeft) {
        T[] newArray;
        
        // Example: input [a, b] with size 4 gives [null, null, a, b] with padZeroAtLeft and [a, b,
        // null, null] without; size 1 gives [b] or [a].
        if (size > input.length) {
            newArray = (T[]) Array.newInstance(clazz, size);
            
            if (padZeroAtLeft) {
                System.arraycopy(input, 0, newArray, size - input.length, input.length);
            } else {
                System.arraycopy(input, 0, newArray, 0, input.length);
            }
        } else if (size < input.length) {
            newArray = (T[]) Array.newInstance(clazz, size);
            
            if (padZeroAtLeft) {
                System.arraycopy(input, input.length - size, newArray, 0, size);
            } else {
                System.arraycopy(input, 0, newArray, 0, size);
            }
        } else {
            // Equal size returns the same array instance, not a copy.
            newArray = input;
        }
        
        return newArray;
    }
    
    public static String identity(String message) {
        return message;
    }

    /**
     * Splits input into quotient and remainder by 31, e.g. 100 into 3 and 7, recursing on the
     * quotient only while it is greater than startChar, then appends the remainder as a char;
     * returns the same builder for chaining.
     */
    public static StringBuilder appendBase31(StringBuilder sb, int input, char startChar) {
        final int high = input / 31;
        final int low = input % 31;
        
        if (high > startChar) {
            appendBase31(sb, high, startChar);
        } else if (high != 0) {
            sb.append((char) high);
        }
        
        sb.append((char) low);
        return sb;
    }

    public static void closeAll(SelectableChannel... channels) throws IOException {
        Logger.closeChannels(channels);
    }
}
