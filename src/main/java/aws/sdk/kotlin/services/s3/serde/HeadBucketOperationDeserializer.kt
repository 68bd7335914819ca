package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.HeadBucketResponse
import aws.sdk.kotlin.services.s3.model.LocationType
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class HeadBucketOperationDeserializer : HttpDeserialize<HeadBucketResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): HeadBucketResponse {
        val response = call.response
        // Only success responses reach here; HEAD has no body, so all results come from headers.
        if (!response.status.isSuccess()) throwHeadBucketError(context, call)

        val builder = HeadBucketResponse.Builder()

        // toBoolean gives true only for "true" ignoring case; any other value reads as false, and
        // a missing header stays null.
        builder.accessPointAlias = response.headers["x-amz-access-point-alias"]?.toBoolean()

        builder.bucketLocationName = response.headers["x-amz-bucket-location-name"]

        // The location type string is mapped through LocationType.fromValue only when the header
        // is present.
        builder.bucketLocationType = response.headers["x-amz-bucket-location-type"]?.let { LocationType.fromValue(it) }

        builder.bucketRegion = response.headers["x-amz-bucket-region"]

        builder.correctErrors()
        return builder.build()
    }
}
