package com.ralronia.aegis.core.integrity;

/**
 * Outcome of an integrity check, sent with the license request: a Play Integrity token, a
 * re-verification token the license server gave earlier, or a skipped check with its reason.
 */
public final class IntegrityResult {
    public final String attestationResult;
    public final String reVerificationKey;
    public final String integrityCloudId;
    public final boolean attestationSkipped;
    public final int attFailReason;
    public final String attErrorJson;

    public IntegrityResult(String attestationResult, String reVerificationKey, String integrityCloudId,
                           boolean attestationSkipped, int attFailReason, String attErrorJson) {
        this.attestationResult = attestationResult;
        this.reVerificationKey = reVerificationKey;
        this.integrityCloudId = integrityCloudId;
        this.attestationSkipped = attestationSkipped;
        this.attFailReason = attFailReason;
        this.attErrorJson = attErrorJson;
    }

    public boolean hasIntegrityToken() {
        return getIntegrityToken() != null;
    }

    /**
     * The Play Integrity token, or else the stored re-verification token.
     */
    public String getIntegrityToken() {
        return attestationResult != null ? attestationResult : reVerificationKey;
    }
}
