/*
 * Holds fixed build identifiers and formats each as a newline-terminated text line, which
 * IntuneEMM logs when it initializes.
 */
package blackberry.intune.emmlibrary;

class BuildInfo {
    private static String s_originId = "GD-SDK/master/Bridge/GD_Android_IntuneEMM-bldlnx-05-8-06fd86be98ab94d0d989e269d203cab8d7c27ea3";
    private static String s_productLine = "IntuneEMM";
    private static String s_productVersion = "2.0.0.8";

    public static String getOriginId() {
        return "Origin ID: " + s_originId + "\n";
    }

    public static String getProductInfo() {
        return "Library product line: " + s_productLine + " version: " + s_productVersion + "\n";
    }
}
