/*
 * Parses a raw legal-hold response body by wrapping the bytes in an XmlDeserializer and delegating
 * to the document reader.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ObjectLockLegalHold
import aws.smithy.kotlin.runtime.serde.xml.XmlDeserializer

internal fun deserializeObjectLockLegalHoldPayload(payload: ByteArray): ObjectLockLegalHold {
    return deserializeObjectLockLegalHoldDocument(XmlDeserializer(payload))
}
