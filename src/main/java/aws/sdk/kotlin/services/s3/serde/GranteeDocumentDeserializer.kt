/*
 * Reads a Grantee element from S3 XML into a Grantee. It builds one descriptor per field. It then
 * loops over the fields that findNextFieldIndex reports and stores each one in the builder.
 * DisplayName, EmailAddress, ID and URI are child elements read as strings. The type comes from
 * the xsi:type attribute and is mapped through Type.fromValue. This function is called by
 * deserializeGrantDocument with the same deserializer, so it must consume exactly the Grantee
 * element.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.Grantee
import aws.sdk.kotlin.services.s3.model.Type
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlAttribute
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun deserializeGranteeDocument(deserializer: Deserializer): Grantee {
    val builder = Grantee.Builder()
    val displayNameDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("DisplayName"))
    val emailAddressDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("EmailAddress"))
    val idDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("ID"))
    // The XmlAttribute trait makes this field read from the xsi:type attribute rather than from a
    // child element.
    val typeDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("xsi:type"), XmlAttribute)
    val uriDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("URI"))
    val objectDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("Grantee"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(displayNameDescriptor)
        field(emailAddressDescriptor)
        field(idDescriptor)
        field(typeDescriptor)
        field(uriDescriptor)
    }
    deserializer.deserializeStruct(objectDescriptor) {
        loop@ while (true) {
            // Fields missing from the XML leave their builder properties unset. Unrecognized
            // children are skipped, and null ends the loop.
            when (findNextFieldIndex()) {
                displayNameDescriptor.index -> builder.displayName = deserializeString()
                emailAddressDescriptor.index -> builder.emailAddress = deserializeString()
                idDescriptor.index -> builder.id = deserializeString()
                typeDescriptor.index -> builder.type = Type.fromValue(deserializeString())
                uriDescriptor.index -> builder.uri = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
