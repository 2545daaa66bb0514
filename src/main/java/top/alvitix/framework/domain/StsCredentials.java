/*
 * Serializable holder for MinIO temporary credentials, built through a Lombok builder or
 * constructors.
 */
package top.alvitix.framework.domain;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * STS 临时凭证信息封装。
 * 用于封装从 MinIO 获取的 AccessKeyId, SecretAccessKey, SessionToken。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StsCredentials implements Serializable {

    @Serial
    private static final long serialVersionUID = 8484283180967327036L;

    private String accessKey;
    private String secretKey;
    private String sessionToken;
    /**
     * Boxed Boolean, so it may be null when never set.
     */
    private Boolean isExpired;

}
