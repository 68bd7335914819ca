/*
 * Turns one StorageClassAnalysis XML element into its model: descriptors name the element, its
 * namespace and its one DataExport child, and a loop reads child fields until none remain.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.StorageClassAnalysis
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

fun deserializeStorageClassAnalysisDocument(deserializer: Deserializer): StorageClassAnalysis {
    val builder = StorageClassAnalysis.Builder()
    val dataExportDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("DataExport" ))
    val storageClassAnalysisDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("StorageClassAnalysis"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(dataExportDescriptor)
    }

    deserializer.deserializeStruct(storageClassAnalysisDescriptor) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                // The nested struct is read by its own document reader on the same deserializer,
                // which continues from the current position.
                dataExportDescriptor.index -> builder.dataExport = deserializeStorageClassAnalysisDataExportDocument(deserializer)

                // A null index means the struct has ended; unrecognised children are skipped
                // rather than failing the read.
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
