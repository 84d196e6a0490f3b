package kd.taxc.bdtaxr.common.errorcode;

/**
 * Stand-in for the kd.taxc.bdtaxr app's error codes: the success code of the result envelope.
 */
public class TaxcErrorCode {
    public static final TaxcErrorCode TAXC_SUCCESS_CODE = new TaxcErrorCode("0", "success");

    private final String code;
    private final String message;

    private TaxcErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
