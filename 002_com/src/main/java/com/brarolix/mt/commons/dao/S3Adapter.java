/*
 * Stores, reads and deletes byte objects in one S3 bucket, under an optional key prefix. Spring
 * sets the bucket, prefix, access key and encrypted secret key. afterPropertiesSet then checks
 * them and builds the AmazonS3Client, and the JMX operation loadAccessParameters rebuilds it from
 * the current fields. The credentials object reads this adapter's key fields and decrypts the
 * secret on every request for it.
 */
package com.brarolix.mt.commons.dao;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.brarolix.mt.commons.util.EncryptionUtils;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@ManagedResource(objectName = "mgh.cmr:name=S3Adapter", description = "S3 storage access adapter")
public class S3Adapter implements InitializingBean {
	private AmazonS3Client s3;

	private String bucket;
	private String prefix;
	private String accessKey;
	private String secretKey;

	@Required
	@ManagedAttribute(description = "S3 bucket")
	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getBucket() {
		return bucket;
	}

	@Required
	@ManagedAttribute(description = "prefix (name of the folder)")
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}

	@Required
	@ManagedAttribute(description = "access key")
	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	@Required
	@ManagedAttribute(description = "encrypted secret key")
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	@ManagedOperation(description = "load S3 access parameters")
	public void loadAccessParameters() throws Exception {
		createAdapter();
	}

	public void afterPropertiesSet() throws Exception {
		// prefix is not checked here, so a blank prefix is allowed and getFullKey then uses bare
		// keys.
		Assert.hasText(bucket);
		Assert.hasText(accessKey);
		Assert.hasText(secretKey);

		createAdapter();
	}

	private void createAdapter() {
		s3 = new AmazonS3Client(new AWSCredentials() {
			public String getAWSAccessKeyId() {
				return S3Adapter.this.accessKey;
			}

			public String getAWSSecretKey() {
				String secret = null;

				// A failed decryption leaves secret null. The hasText check below then throws
				// IllegalArgumentException instead of handing out an empty secret.
				try {
					secret = EncryptionUtils.decrypt(S3Adapter.this.secretKey);
				} catch (Exception ignore) {
					// intentionally no op
				}

				Assert.hasText(secret);

				return secret;
			}
		});
	}

	public AmazonS3Client getS3ServiceClient() { return s3; }

	/**
	 * This and the object methods below need the client, so they fail with a NullPointerException
	 * before afterPropertiesSet or loadAccessParameters has run.
	 */
	public List<Bucket> getBuckets() {
		return s3.listBuckets();
	}

	public S3Object getObject(String key) {
		return s3.getObject(new GetObjectRequest(bucket, getFullKey(key)));
	}

	public void putObject(String key, byte[] data) {
		ObjectMetadata metadata = new ObjectMetadata();
		// Declares the exact stream length, so the client knows the upload size before reading the
		// data.
		metadata.setContentLength(data.length);
		metadata.setContentType("application/octet-stream");
		PutObjectRequest request =
				new PutObjectRequest(bucket, getFullKey(key), new ByteArrayInputStream(data), metadata);
		s3.putObject(request);
	}

	public void deleteObject(String key) {
		s3.deleteObject(bucket, getFullKey(key));
	}

	/**
	 * Example: prefix docs and key a.bin give docs/a.bin. A null or blank prefix returns a.bin
	 * unchanged.
	 */
	private String getFullKey(String key) {
		if (!StringUtils.hasText(prefix))
			return key;

		return prefix + "/" + key;
	}
}
