/*
 * Holds a 32-byte Curve25519 key, converts it to and from base64, and derives the public key with
 * a Montgomery ladder over BigInteger arithmetic mod 2^255-19.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Base64;

// A 32-byte Curve25519 key; publicKey() is X25519(this, 9) as in RFC 7748.
public class CurveKey {
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger A24 = BigInteger.valueOf(121665);
    private static final BigInteger NINE = BigInteger.valueOf(9);

    public final byte[] bytes;

    public CurveKey(byte[] bytes) {
        if (bytes.length != 32) throw new IllegalArgumentException("A key is 32 bytes");
        // The input is copied, so later changes to the caller's array do not reach the key.
        this.bytes = bytes.clone();
    }

    public static CurveKey fromBase64(String text) throws KeyFormatException {
        try {
            return new CurveKey(Base64.getDecoder().decode(text.trim()));
        } catch (IllegalArgumentException e) {
            throw new KeyFormatException("Not a base64 32-byte key");
        }
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public CurveKey publicKey() {
        byte[] k = bytes.clone();
        // Clamping clears the low three bits and bit 255 and sets bit 254; the little-endian bytes
        // are then reversed for BigInteger.
        k[0] &= (byte) 248;
        k[31] &= 127;
        k[31] |= 64;
        BigInteger scalar = new BigInteger(1, reverse(k));
        // Montgomery ladder on (x, z) pairs: r1 - r0 is always the base point u = 9.
        BigInteger[] r0 = {BigInteger.ONE, BigInteger.ZERO};
        BigInteger[] r1 = {NINE, BigInteger.ONE};
        // Bit 254 is the top bit after clamping, so the ladder starts there.
        for (int t = 254; t >= 0; t--) {
            if (scalar.testBit(t)) {
                r0 = add(r0, r1);
                r1 = twice(r1);
            } else {
                r1 = add(r0, r1);
                r0 = twice(r0);
            }
        }
        // The result is x/z mod p, with z inverted by raising it to p-2.
        BigInteger u = r0[0].multiply(r0[1].modPow(P.subtract(BigInteger.valueOf(2)), P)).mod(P);
        // toByteArray() is big-endian, maybe shorter than 32 bytes or with a leading 0 sign byte.
        return new CurveKey(Arrays.copyOf(reverse(u.toByteArray()), 32));
    }

    private static BigInteger[] add(BigInteger[] p, BigInteger[] q) {
        BigInteger da = q[0].subtract(q[1]).multiply(p[0].add(p[1]));
        BigInteger cb = q[0].add(q[1]).multiply(p[0].subtract(p[1]));
        // Differential addition with the base point's x = 9 and z = 1, so only the factor 9
        // appears.
        return new BigInteger[]{da.add(cb).pow(2).mod(P), NINE.multiply(da.subtract(cb).pow(2)).mod(P)};
    }

    private static BigInteger[] twice(BigInteger[] p) {
        BigInteger aa = p[0].add(p[1]).pow(2);
        BigInteger bb = p[0].subtract(p[1]).pow(2);
        BigInteger e = aa.subtract(bb);
        // Doubling with a24 = 121665, which is (486662 - 2) / 4 for Curve25519.
        return new BigInteger[]{aa.multiply(bb).mod(P), e.multiply(aa.add(A24.multiply(e))).mod(P)};
    }

    private static byte[] reverse(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) out[i] = in[in.length - 1 - i];
        return out;
    }
}
