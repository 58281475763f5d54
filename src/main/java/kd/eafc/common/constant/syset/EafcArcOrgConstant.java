/*
 * Holds the enable flag of an archive organisation; only "1" is named, and getValue returns it.
 */
package kd.eafc.common.constant.syset;

/**
 * The archive organisation, eafc_arc_org.
 */
public class EafcArcOrgConstant {

    /**
     * enable: 1 enabled.
     */
    public enum Enable {
        VAR_1("1");

        private final String value;

        Enable(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
