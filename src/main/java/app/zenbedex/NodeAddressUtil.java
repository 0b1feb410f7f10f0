package app.zenbedex;

public class NodeAddressUtil {

    /**
     * The result always carries exactly one "!!GDWEAR!!NODE_S!!<nodeid>NODE_E!!" prefix. For
     * example, wrapping "1234@enterprise" with "abc" gives
     * "!!GDWEAR!!NODE_S!!abcNODE_E!!1234@enterprise". Address must be non-null.
     */
    public static String wrapWithNode(String address, String nodeid)
    {
        // Everything up to the first "NODE_E!!" is dropped, including the old node id and the
        // prefix.
        if (hasNodeMarkers(address))
        {
            // It already has node markers; simply replace the NODE_S
            // For example, "!!GDWEAR!!NODE_S!!oldiddNODE_E!!1234@enterprise" is turned into
            // "!!GDWEAR!!NODE_S!!newidNODE_E!!1234@enterprise"
            return "!!GDWEAR!!" + "NODE_S!!" + nodeid + "NODE_E!!" + address.substring(address.indexOf("NODE_E!!") + "NODE_E!!".length());
        }
        else
        {
            // If no markers, these need to be inserted.
            // If exist, `address` will be simply be preceded with an additional prefix, making it invalid.
            if (address.startsWith("!!GDWEAR!!")) {
                // Make sure only one !!gdwear!! prefix is prepended.
                address = address.substring("!!GDWEAR!!".length());
            }
            return "!!GDWEAR!!" + "NODE_S!!" + nodeid + "NODE_E!!" + address;
        }
    }

    private static boolean isGdWearPrefixed(String address) {
        if (address == null)
            return false;
        return address.startsWith("!!GDWEAR!!");
    }

    /**
     * Both markers must be present; their order is not checked.
     */
    public static boolean hasNodeMarkers(String address)
    {
        if (address == null)
            return false;
        else
            return address.contains("NODE_S!!") && address.contains("NODE_E!!");
    }

    public static boolean isGdWear(String address)
    {
        return isGdWearPrefixed(address);
    }

}
