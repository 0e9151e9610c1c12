/*
 * Serializable launch settings carried in intent extras; autoStart defaults to true.
 */
package app.flow;

import java.io.Serializable;

public class FlowOptions implements Serializable {
    public String flowId;
    public String flowName;
    public Boolean autoStart = true;
}
