package com.hihonor.fusionauth.fusion;

/**
 * Answer to IFusion.query: the enrolled template ids, or an error code.
 */
interface ITemplateIdCallback {
    void onSuccess(in String[] templateIds);

    void onFailed(int errorCode);
}
