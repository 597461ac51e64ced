// Stand-in for the obfuscator's runtime string decoder, which this project does not have.
// By the owner's rule it decodes nothing: decode() hands the string back as it is.
package u5d9ufe76u2c8u1d54ufe73ufe76.u2d1u1427u1d4eu2bdu2cfu2d1.u640u674u2cbu2bdu2d1u2071.u2bcufe76ufe73u2bfu2ceu1d54.u2071u2bcu1d62u1d35u1427.u2c8u2d1u640u1d54u2cfufe76;

public class StringDecoder {
    public static String decode(String encoded) {
        return encoded;
    }
}
