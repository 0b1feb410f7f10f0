/*
 * The possible outcomes of a connectivity check, each carrying the text label returned by
 * getLabel.
 */
package app.network.check;

public enum ConnectivityState {
    DC_CAPTIVE_PORTAL("CAPTIVE_PORTAL"),
    DC_OPEN("OPEN"),
    DC_UNKNOWN("UNKNOWN");

    private String label;

    ConnectivityState(String label){
        this.label = label;
    }

    public String getLabel(){
        return label;
    }

}
