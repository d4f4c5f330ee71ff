/*
 * Immutable value holding the options for a credential request: a button-flow flag, Google ID
 * option params, server client id, hosted domain and nonce. Equality, hashing and text output all
 * use these five fields.
 */
package unnamed;

public final class CredentialRequestParams {
    public final boolean useButtonFlow;
    public final GoogleIdOptionParams googleIdOptionParams;
    public final String serverClientId;
    public final String hostedDomain;
    public final String nonce;

    public CredentialRequestParams(boolean useButtonFlow, GoogleIdOptionParams googleIdOptionParams, String serverClientId, String hostedDomain, String nonce) {
        this.useButtonFlow = useButtonFlow;
        this.googleIdOptionParams = googleIdOptionParams;
        this.serverClientId = serverClientId;
        this.hostedDomain = hostedDomain;
        this.nonce = nonce;
    }

    @Override
    public final boolean equals(Object obj) {
        // Requires the exact class rather than instanceof. The null check comes before the
        // identity shortcut.
        if (obj == null || !obj.getClass().equals(CredentialRequestParams.class)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        CredentialRequestParams other = (CredentialRequestParams) obj;
        if (LanguageUtils.isEqual(Boolean.valueOf(this.useButtonFlow), Boolean.valueOf(other.useButtonFlow)) && LanguageUtils.isEqual(this.googleIdOptionParams, other.googleIdOptionParams) && LanguageUtils.isEqual(this.serverClientId, other.serverClientId) && LanguageUtils.isEqual(this.hostedDomain, other.hostedDomain) && LanguageUtils.isEqual(this.nonce, other.nonce)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Starts from the class hash times 31, then adds each field hash in declaration order,
        // multiplying by 31 after every field except the last one, nonce.
        return ValueUtils.hash(this.nonce) + ((ValueUtils.hash(this.hostedDomain) + ((ValueUtils.hash(this.serverClientId) + ((ValueUtils.hash(this.googleIdOptionParams) + ((ValueUtils.hash(Boolean.valueOf(this.useButtonFlow)) + (CredentialRequestParams.class.hashCode() * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("GetCredentialRequestParams(useButtonFlow=");
        sb.append(useButtonFlow);
        sb.append(", googleIdOptionParams=");
        sb.append(googleIdOptionParams);
        sb.append(", serverClientId=");
        sb.append(serverClientId);
        sb.append(", hostedDomain=");
        sb.append(hostedDomain);
        sb.append(", nonce=");
        // The label reads GetCredentialRequestParams, not the class name. The nonce and the
        // closing parenthesis are handed to TextJoiner.join.
        return TextJoiner.join(sb, nonce, ")");
    }
}
