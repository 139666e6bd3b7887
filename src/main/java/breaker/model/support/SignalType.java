/*
 * Signal kinds; the XML text Switched unmarshals to SWITCHED.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum SignalType {

    @XmlEnumValue("Switched")
    SWITCHED;
}
