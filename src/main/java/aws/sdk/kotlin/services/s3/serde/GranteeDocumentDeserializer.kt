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
    val DisplayName_descriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("DisplayName"))
    val EmailAddress_descriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("EmailAddress"))
    val ID_descriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("ID"))
    // Type is read from the xsi:type XML attribute, not from a child element, which is why
    // XmlAttribute is set.
    val Type_descriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("xsi:type"), XmlAttribute)
    val URI_descriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("URI"))
    val Document_descriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("Grantee"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(DisplayName_descriptor)
        field(EmailAddress_descriptor)
        field(ID_descriptor)
        field(Type_descriptor)
        field(URI_descriptor)
    }
    deserializer.deserializeStruct(Document_descriptor) {
        loop@ while (true) {
            // Each known field is matched by descriptor index; repeated elements overwrite the
            // earlier value, and unmatched ones are skipped so extra server fields do not break
            // parsing.
            when (findNextFieldIndex()) {
                DisplayName_descriptor.index -> builder.displayName = deserializeString()
                EmailAddress_descriptor.index -> builder.emailAddress = deserializeString()
                ID_descriptor.index -> builder.id = deserializeString()
                // The type string goes through Type.fromValue, so values outside the known set are
                // handled there, not here.
                Type_descriptor.index -> builder.type = Type.fromValue(deserializeString())
                URI_descriptor.index -> builder.uri = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // Called after the loop so fields absent from the document are filled before build.
    builder.correctErrors()
    return builder.build()
}
