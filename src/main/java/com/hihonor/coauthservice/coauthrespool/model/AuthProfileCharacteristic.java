/*
 * Describes what one authentication executor offers: its role, auth type, ability, secure level
 * and template-list version, plus the service and device it belongs to, all as plain ints and
 * strings. The nested enums give named codes for those ints. The int fields still accept any
 * value, and nothing here checks them against the enums.
 */
package com.hihonor.coauthservice.coauthrespool.model;

public class AuthProfileCharacteristic {
    public int execType;

    public String serviceId;

    public String deviceId;

    public int type;

    public int ability;

    public int templeteListVersion;

    public int secureLevel;

    public int getAbility() {
        return ability;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getExecType() {
        return execType;
    }

    public int getSecureLevel() {
        return secureLevel;
    }

    public String getServiceId() {
        return serviceId;
    }

    public int getTempleteListVersion() {
        return templeteListVersion;
    }

    public int getType() {
        return type;
    }

    public void setAbility(int ability) {
        this.ability = ability;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setExecType(int execType) {
        this.execType = execType;
    }

    public void setSecureLevel(int secureLevel) {
        this.secureLevel = secureLevel;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setTempleteListVersion(int templeteListVersion) {
        this.templeteListVersion = templeteListVersion;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The label reads AuthCharacteristic, and serviceId and deviceId are left out of the string.
     */
    @Override
    public String toString() {
        return "AuthCharacteristic{" + "execType=" + execType + ", type=" + type + ", ability=" + ability
                + ", templeteListVersion=" + templeteListVersion + ", secureLevel=" + secureLevel + '}';
    }

    /**
     * The non-zero values are distinct single bits. An OR of several, for example PIN |
     * FINGERPRINT = 0x05, still shows which ones are present.
     */
    public enum AuthTypeEnum {
        INVALID_VALUE(0x00),
        PIN(0x01),
        FACE(0x02),
        FINGERPRINT(0x04);
        public final int value;

        AuthTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * ALLINONE is 0x03, which equals COLLECTOR (0x01) OR VERIFIER (0x02).
     */
    public enum ExecTypeEnum {
        INVALID_VALUE(0x00),
        COLLECTOR(0x01),
        VERIFIER(0x02),
        ALLINONE(0x03);
        public final int value;

        ExecTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Values repeat across entries: SHA256 and TWO_DIMENSION_RGB are both 0x01, and SRPV6A and
     * TWO_DIMENSION_IR are both 0x02, so a raw value alone does not pick out one constant. From
     * TWO_DIMENSION_RGB onward, each value is a separate bit running from 0x01 up to 0x40.
     */
    public enum ExecAbilityEnum {
        INVALID_VALUE(0x00),
        SHA256(0x01),
        SRPV6A(0x02),
        TWO_DIMENSION_RGB(0x01),
        TWO_DIMENSION_IR(0x02),
        TWO_DIMENSION_RGB_PLUS_SWING(0x04),
        BINOCULAR_THREE_DIMENSION(0x08),
        THREE_DIMENSION_STRUCTURED_LIGHT(0x10),
        THREE_DIMENSION_LIKE_STRUCTURED_LIGHT(0x20),
        THREE_DIMENSION_TOF(0x40);
        public final int value;

        ExecAbilityEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Unlike the other enums there is no zero entry; the codes run from 1 to 3.
     */
    public enum SecureLevelEnum {
        SOFTWARE(0x01),
        TEE(0x02),
        CHIPPER(0x03);
        public final int value;

        SecureLevelEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
