package com.hihonor.unifiedauthwidget.common;

import java.util.List;

/**
 * 模板ID查询回调
 *
 */
public interface UnifiedTemplateIdCallback {
    /**
     * 查询成功时返回模板ID信息
     *
     * @param templateId 模板ID列表
     */
    void onSuccess(List<String> templateId);

    /**
     * 查询失败时回调
     *
     * @param resultCode 失败代码，取值{@link UnifiedResultCode}
     */
    void onFailed(int resultCode);
}
