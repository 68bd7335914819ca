/*
 * Exposes serializeTagDocument as a (Serializer, Tag) -> Unit function object that forwards its
 * arguments unchanged.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.Tag
import aws.smithy.kotlin.runtime.serde.Serializer

internal object TagSerializer : (Serializer, Tag) -> Unit {
    override fun invoke(serializer: Serializer, tag: Tag) {
        serializeTagDocument(serializer, tag)
    }
}
