/*
 * Calls operation deserializers directly on hand-built HTTP exchanges, with no server, and checks
 * which S3Exception class each error response turns into. call builds a PUT exchange with a chosen
 * status, an optional body and a fixed request id header. failure runs the suspending deserializer
 * and returns the exception it throws, failing if none is thrown.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.NoSuchKey
import aws.sdk.kotlin.services.s3.model.NotFound
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.http.Headers
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.request.HttpRequest
import aws.smithy.kotlin.runtime.http.response.HttpResponse
import aws.smithy.kotlin.runtime.net.url.Url
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

/** The error paths that every operation deserializer rests on, driven as S3Client drives them. */
class OperationErrorTest {
    /**
     * A null body becomes an empty body, as in a HEAD reply; the x-amz-request-id header is what
     * the last test expects to find in the error metadata.
     */
    private fun call(status: HttpStatusCode, body: String?) = HttpCall(
        HttpRequest(HttpMethod.PUT, Url.parse("http://localhost/bucket/key")),
        HttpResponse(status, Headers { append("x-amz-request-id", "req-1") },
            body?.let { HttpBody.fromBytes(it.encodeToByteArray()) } ?: HttpBody.Empty),
        Instant.now(), Instant.now())

    /**
     * deserialize suspends, so it runs inside runBlocking; assertThrows fails unless an
     * S3Exception comes out, and returns it.
     */
    private fun failure(block: suspend () -> Unit): S3Exception =
        assertThrows(S3Exception::class.java) { runBlocking { block() } }

    @Test
    fun emptyNotFoundBodyBecomesNotFound() {
        val e = failure { HeadBucketOperationDeserializer().deserialize(ExecutionContext(), call(HttpStatusCode.NotFound, null)) }
        // assertSame checks the exact class, so a subclass would fail; with no body to read, the
        // code NotFound can come only from the 404 status.
        assertSame(NotFound::class.java, e.javaClass)
        assertEquals("NotFound", e.sdkErrorMetadata.errorCode)
    }

    @Test
    fun modelledErrorCodeBecomesItsTypedException() {
        val xml = "<Error><Code>NoSuchKey</Code><Message>The key does not exist</Message><RequestId>req-1</RequestId></Error>"
        val e = failure { PutObjectAclOperationDeserializer().deserialize(ExecutionContext(), call(HttpStatusCode.NotFound, xml)) }
        assertSame(NoSuchKey::class.java, e.javaClass)
        assertEquals("NoSuchKey", e.sdkErrorMetadata.errorCode)
        assertEquals("The key does not exist", e.sdkErrorMetadata.errorMessage)
    }

    @Test
    fun unparsableBodyBecomesPlainS3ExceptionWithResponseMetadata() {
        // "<not xml" cannot be parsed, so the result is a plain S3Exception that keeps the parse
        // failure as its cause and still carries the request id and the HTTP response.
        val e = failure { PutObjectAclOperationDeserializer().deserialize(ExecutionContext(), call(HttpStatusCode.InternalServerError, "<not xml")) }
        assertSame(S3Exception::class.java, e.javaClass)
        assertNotNull(e.cause)
        assertEquals("req-1", e.sdkErrorMetadata.requestId)
        assertEquals(HttpStatusCode.InternalServerError, (e.sdkErrorMetadata.protocolResponse as HttpResponse).status)
    }
}
