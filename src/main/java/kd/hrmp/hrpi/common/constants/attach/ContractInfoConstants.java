/*
 * Constants of the employment-contract attachment (hrpi_contractinfo). ContractStatus holds the
 * values of its contractstatus field: in effect "1", pending "2", no longer in effect "3".
 */
package kd.hrmp.hrpi.common.constants.attach;

public interface ContractInfoConstants {

    enum ContractStatus {

        /**
         * 生效中
         */
        STATUS_IN_EFFECT("1"),

        /**
         * 待生效
         */
        STATUS_PENDING("2"),

        /**
         * 已失效
         */
        STATUS_NO_EFFECT("3");

        private final String value;

        ContractStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
