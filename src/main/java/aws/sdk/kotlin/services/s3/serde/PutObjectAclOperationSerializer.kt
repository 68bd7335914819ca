/*
 * Builds the HTTP PUT request for PutObjectAcl from a PutObjectAclRequest. The object key becomes
 * the URL path, and the query always carries acl and carries versionId when it is set. Optional
 * request fields become headers, and an AccessControlPolicy, when present, is serialized as the
 * XML body. Content-Type defaults to application/xml only when a body was set.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.PutObjectAclRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding

internal class PutObjectAclOperationSerializer : HttpSerialize<PutObjectAclRequest> {
    override suspend fun serialize(context: ExecutionContext, input: PutObjectAclRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.PUT
        builder.url {
            // Without this check a null key would be written into the path as the text "null";
            // here it throws IllegalArgumentException instead.
            requireNotNull(input.key) { "key is bound to the URI and must not be null" }
            // The key is split on "/" and each piece is encoded on its own, so "photos/cats/a.jpg"
            // becomes three segments and its slashes stay path separators instead of being
            // escaped.
            path.encodedSegments {
                "${input.key}".split("/").forEach { add(PercentEncoding.SmithyLabel.encode(it)) }
            }
            parameters.decodedParameters {
                
                // acl is added for every request, whatever the input holds.
                add("acl", "")
                }
            // versionId is added only when it is non-null and is encoded with the SmithyLabel
            // rules.
            parameters.decodedParameters(PercentEncoding.SmithyLabel) {
                if (input.versionId != null) {
                    add("versionId", input.versionId)
                }
            }
        }
        builder.headers {
            // Enum fields (acl, checksumAlgorithm, requestPayer) are sent through .value whenever
            // they are non-null.
            if (input.acl != null) {
                append("x-amz-acl", input.acl.value)
            }
            if (input.checksumAlgorithm != null) {
                append("x-amz-sdk-checksum-algorithm", input.checksumAlgorithm.value)
            }
            // String fields also need to be non-empty, so a null or "" value sends no header at
            // all.
            if (input.contentMd5?.isNotEmpty() == true) {
                append("Content-MD5", input.contentMd5)
            }
            if (input.expectedBucketOwner?.isNotEmpty() == true) {
                append("x-amz-expected-bucket-owner", input.expectedBucketOwner)
            }
            if (input.grantFullControl?.isNotEmpty() == true) {
                append("x-amz-grant-full-control", input.grantFullControl)
            }
            if (input.grantRead?.isNotEmpty() == true) {
                append("x-amz-grant-read", input.grantRead)
            }
            if (input.grantReadAcp?.isNotEmpty() == true) {
                append("x-amz-grant-read-acp", input.grantReadAcp)
            }
            if (input.grantWrite?.isNotEmpty() == true) {
                append("x-amz-grant-write", input.grantWrite)
            }
            if (input.grantWriteAcp?.isNotEmpty() == true) {
                append("x-amz-grant-write-acp", input.grantWriteAcp)
            }
            if (input.requestPayer != null) {
                append("x-amz-request-payer", input.requestPayer.value)
            }
        }
        // accessControlPolicy is the only source of a body; without it, the builder keeps its
        // default body.
        if (input.accessControlPolicy != null) {
            val accessControlPolicyPayloadBytes = serializeAccessControlPolicyPayloadWithXmlNameAccessControlPolicy(input.accessControlPolicy)
            builder.body = HttpBody.fromBytes(accessControlPolicyPayloadBytes)
        }
        // setMissing keeps any Content-Type that is already present, and requests with no body get
        // no Content-Type from this step.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/xml")
        }
        return builder
    }
}
