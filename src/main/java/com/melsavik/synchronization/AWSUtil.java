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

    public static synchronized AmazonS3Client getS3Client(Context context) {
        if (sS3Client == null) {
            sS3Client = new AmazonS3Client(CREDENTIALS_PROVIDER, Region.getRegion(REGION));
        }
        return sS3Client;
    }

    /**
     * Transfers need the network-loss handler, which is created here with the application context
     * before the utility.
     */
    public static synchronized TransferUtility getTransferUtility(Context context) {
        if (sTransferUtility == null) {
            Context appContext = context.getApplicationContext();
            TransferNetworkLossHandler.getInstance(appContext);
            sTransferUtility = TransferUtility.builder()
                    .context(appContext)
                    .s3Client(getS3Client(appContext))
                    .build();
        }
        return sTransferUtility;
    }

}
