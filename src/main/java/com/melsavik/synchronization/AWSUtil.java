package com.melsavik.synchronization;

import android.content.Context;

import com.melsavik.domain.ConstantsEnvironment;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.net.URI;
import java.util.Objects;

/**
 * One S3 client and one TransferUtility for the app's buckets (documents and student pictures;
 * the callers pick the bucket). The access key comes from ConstantsEnvironment, so no key lives in
 * this class.
 */
public class AWSUtil {

    /**
     * Region of the app's buckets.
     */
    private static final Regions REGION = Regions.EU_WEST_1;

    private static AmazonS3Client sS3Client;
    /**
     * The custom host (BaseURLManager) the client was made for, or null for the buckets' own.
     */
    private static String sS3Host;
    private static TransferUtility sTransferUtility;

    /**
     * The key is read each time credentials are asked for.
     */
    private static final AWSCredentialsProvider CREDENTIALS_PROVIDER = new AWSCredentialsProvider() {
        @Override
        public AWSCredentials getCredentials() {
            return new BasicAWSCredentials(ConstantsEnvironment.AWS_ACCESS_KEY_ID, ConstantsEnvironment.AWS_SECRET_ACCESS_KEY);
        }

        @Override
        public void refresh() {
        }
    };

    /**
     * With a custom host set in BaseURLManager (the server console's code 8), the buckets are
     * reached on that host too, path-style; the client is made again when that host changes.
     */
    public static synchronized AmazonS3Client getS3Client(Context context) {
        String baseURL = BaseURLManager.getBaseURL();
        String host = baseURL.startsWith("http://") ? URI.create(baseURL).getAuthority() : null;
        if (sS3Client == null || !Objects.equals(host, sS3Host)) {
            sS3Client = new AmazonS3Client(CREDENTIALS_PROVIDER, Region.getRegion(REGION));
            if (host != null) {
                sS3Client.setEndpoint("http://" + host);
                sS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            }
            sS3Host = host;
            sTransferUtility = null;
        }
        return sS3Client;
    }

    /**
     * Transfers need the network-loss handler, which is created here with the application context
     * before the utility.
     */
    public static synchronized TransferUtility getTransferUtility(Context context) {
        AmazonS3Client s3Client = getS3Client(context);
        if (sTransferUtility == null) {
            Context appContext = context.getApplicationContext();
            TransferNetworkLossHandler.getInstance(appContext);
            sTransferUtility = TransferUtility.builder()
                    .context(appContext)
                    .s3Client(s3Client)
                    .build();
        }
        return sTransferUtility;
    }

}
