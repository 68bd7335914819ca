/*
 * Reads one Grant element from S3 XML into a Grant. It uses a descriptor with the Grantee and
 * Permission fields. The nested Grantee is handed to deserializeGranteeDocument on the same
 * deserializer, and the Permission text goes through Permission.fromValue.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.Grant
import aws.sdk.kotlin.services.s3.model.Permission
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun deserializeGrantDocument(deserializer: Deserializer): Grant {
    val builder = Grant.Builder()
    // The Grantee field is declared with the XMLSchema-instance namespace under the xsi prefix,
    // which the Grantee's xsi:type attribute relies on.
    val granteeDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("Grantee"), XmlNamespace("http://www.w3.org/2001/XMLSchema-instance", "xsi"))
    val permissionDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("Permission"))
    val objectDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("Grant"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(granteeDescriptor)
        field(permissionDescriptor)
    }
    deserializer.deserializeStruct(objectDescriptor) {
        loop@ while (true) {
            // findNextFieldIndex returns null when the element ends. Unknown children are skipped,
            // fields may come in any order, and a repeated field overwrites the earlier value.
            when (findNextFieldIndex()) {
                // The nested struct is read from the same deserializer, so the reader resumes
                // after the Grantee element ends.
                granteeDescriptor.index -> builder.grantee = deserializeGranteeDocument(deserializer)
                permissionDescriptor.index -> builder.permission = Permission.fromValue(deserializeString())
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
