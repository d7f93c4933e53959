// Stand-in for the in-app billing helper's Purchase (Play Store billing absent here): a paid item with its purchase JSON and signature.
package ru.velronex.shobla.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

public class Purchase {

	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private String mSignature;

	/**
	 * The JSON has the fields orderId, packageName, productId (the SKU), purchaseTime,
	 * purchaseState (0), developerPayload and purchaseToken. The signature is the Base64 SHA-256
	 * digest of that JSON (no Play key exists here to sign with).
	 */
	Purchase(String packageName, String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
		mToken = UUID.randomUUID().toString();
		try {
			JSONObject o = new JSONObject();
			o.put("orderId", "order." + UUID.randomUUID());
			o.put("packageName", packageName);
			o.put("productId", sku);
			o.put("purchaseTime", System.currentTimeMillis());
			o.put("purchaseState", 0);
			o.put("developerPayload", developerPayload == null ? "" : developerPayload);
			o.put("purchaseToken", mToken);
			mOriginalJson = o.toString();
			mSignature = Base64.getEncoder().encodeToString(
					MessageDigest.getInstance("SHA-256").digest(mOriginalJson.getBytes(StandardCharsets.UTF_8)));
		} catch (JSONException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public void setSignature(String signature) {
		mSignature = signature;
	}
}
