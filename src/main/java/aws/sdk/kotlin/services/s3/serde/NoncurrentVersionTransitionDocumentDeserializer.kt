/*
 * Turns a NoncurrentVersionTransition XML element into its model, using the same
 * descriptor-and-loop pattern as the other document deserializers. It declares two integer
 * children and a StorageClass child and registers them with the element name and namespace. The
 * children are read in whatever order they arrive.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.NoncurrentVersionTransition
import aws.sdk.kotlin.services.s3.model.TransitionStorageClass
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun deserializeNoncurrentVersionTransitionDocument(deserializer: Deserializer): NoncurrentVersionTransition  {
    val builder = NoncurrentVersionTransition.Builder()
    val newerNoncurrentVersionsDescriptor = SdkFieldDescriptor(SerialKind.Integer, XmlSerialName("NewerNoncurrentVersions"))
    val noncurrentDaysDescriptor = SdkFieldDescriptor(SerialKind.Integer, XmlSerialName("NoncurrentDays"))
    val storageClassDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("StorageClass"))
    val descriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("NoncurrentVersionTransition"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(newerNoncurrentVersionsDescriptor)
        field(noncurrentDaysDescriptor)
        field(storageClassDescriptor)
    }
    deserializer.deserializeStruct(descriptor) {
        loop@while(true) {
            // The loop stops only when findNextFieldIndex yields null; children not described here
            // fall through to skipValue.
            when (findNextFieldIndex()) {
                // A repeated child simply overwrites the earlier value.
                newerNoncurrentVersionsDescriptor.index -> builder.newerNoncurrentVersions = deserializeInt()
                noncurrentDaysDescriptor.index -> builder.noncurrentDays = deserializeInt()
                // StorageClass is read as text and mapped through TransitionStorageClass, not
                // through the StorageClass enum that the multipart upload deserializer uses.
                storageClassDescriptor.index -> builder.storageClass = TransitionStorageClass.fromValue(deserializeString())
                null -> break@loop
                else -> skipValue()
            }
        }
        // Correction happens once, after all children are consumed.
        builder.correctErrors()
    }
    return builder.build()
}
