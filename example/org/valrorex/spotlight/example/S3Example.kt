/*
 * A short S3 example: points S3Client at an S3 endpoint (the S3 stand-in server in stubs/, see README.md) with path-style
 * addressing and placeholder credentials, and runs the bucket, listing, configuration, object and error
 * calls once, printing what comes back.
 * Argument: the endpoint URL, for example http://127.0.0.1:9000
 */
@file:JvmName("S3Example")

package org.valrorex.spotlight.example

import aws.sdk.kotlin.runtime.auth.credentials.StaticCredentialsProvider
import aws.sdk.kotlin.services.s3.*
import aws.sdk.kotlin.services.s3.model.*
import aws.smithy.kotlin.runtime.content.ByteStream
import aws.smithy.kotlin.runtime.content.decodeToString
import aws.smithy.kotlin.runtime.net.url.Url
import aws.smithy.kotlin.runtime.time.Instant
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking

/**
 * The three bucket names are created once in buckets() and used by every later step, so that step
 * has to run first.
 */
const val REPORTS = "study-reports"
const val ARCHIVE = "study-archive"
/**
 * Unlike the other two, this name has the form S3 gives directory buckets: a base name, an
 * Availability Zone id and the --x-s3 suffix.
 */
const val CACHE = "study-cache--use1-az4--x-s3"

/**
 * Builds a client for any endpoint; the caller owns the client and must close it, as main does
 * with use.
 */
fun s3Client(endpoint: String) = S3Client {
    // A region is needed even against a single endpoint, because SigV4 signing puts it in the
    // credential scope of every request.
    region = "us-east-1"
    endpointUrl = Url.parse(endpoint)
    // Path-style addressing puts the bucket in the URL path (endpoint/bucket/key) instead of the
    // host name, so a bare host and port works without a DNS name per bucket.
    forcePathStyle = true
    // The fixed key pair is used as is, so no other credential source such as the environment or
    // profile files is looked up; requests are still signed with it.
    credentialsProvider = StaticCredentialsProvider { accessKeyId = "PLACEHOLDERKEY"; secretAccessKey = "placeholder-secret" }
}

/**
 * runBlocking lets the suspending calls run from a plain main; with no argument the local default
 * endpoint is used.
 */
fun main(args: Array<String>) = runBlocking {
    // The groups run in an order the later ones depend on: buckets() creates the buckets,
    // configurations() leaves Object Lock set on the bucket that objects() uses, and errors()
    // restores a key that listings() wrote. use closes the client even when a step throws, and the
    // first exception that escapes skips every remaining step.
    s3Client(args.firstOrNull() ?: "http://127.0.0.1:9000").use { s3 ->
        buckets(s3); listings(s3); configurations(s3); objects(s3); errors(s3)
    }
}

/**
 * Shared upload helper: the text becomes the body, and a null storage class leaves the field
 * unset, so the server applies its default class.
 */
suspend fun S3Client.put(bucket: String, key: String, text: String, storageClass: StorageClass? = null) =
    putObject { this.bucket = bucket; this.key = key; body = ByteStream.fromString(text); this.storageClass = storageClass }

// ListBuckets, ListDirectoryBuckets, HeadBucket
suspend fun buckets(s3: S3Client) {
    // Buckets are created one after another; every listing and call that follows assumes all three
    // exist.
    for (name in listOf(REPORTS, ARCHIVE, CACHE)) s3.createBucket { bucket = name }
    // ?.map prints null instead of throwing when the response carries no bucket list; the
    // directory-bucket line below behaves the same way.
    println("buckets: " + s3.listBuckets {}.buckets?.map { it.name })
    println("directory buckets: " + s3.listDirectoryBuckets {}.buckets?.map { it.name })
    // The whole response is printed through its toString, because HeadBucket returns only header
    // values and no body.
    println("head bucket: " + s3.headBucket { bucket = REPORTS })
}

// ListObjectsV2 (with RestoreStatus), ListObjectVersions, ListMultipartUploads
suspend fun listings(s3: S3Client) {
    // Versioning is switched on before the puts, so the second write to the same key keeps the
    // first as a noncurrent version instead of replacing it.
    s3.putBucketVersioning { bucket = REPORTS; versioningConfiguration { status = BucketVersioningStatus.Enabled } }
    s3.put(REPORTS, "2024/01.csv", "day,steps\nmon,5000\n")
    // Worked size: this current object is 19 bytes, 9 for the header, 8 for the row and two
    // newlines, and that is the size the object listing prints for this key.
    s3.put(REPORTS, "2024/01.csv", "day,steps\nmon,5200\n")
    s3.put(REPORTS, "2024/02.csv", "day,steps\ntue,7000\n")
    // Stored in the Glacier class so the restore below has an archived object to act on.
    s3.put(REPORTS, "2023/all.csv", "day,steps\nsun,100\n", StorageClass.Glacier)
    // Asks for a temporary readable copy kept for 3 days; the object itself stays in Glacier.
    s3.restoreObject { bucket = REPORTS; key = "2023/all.csv"; restoreRequest { days = 3 } }
    // RestoreStatus is returned only when it is named in optionalObjectAttributes; otherwise
    // restoreStatus is null on each entry. This listing shows current versions only, so the
    // overwritten version does not appear.
    s3.listObjectsV2 { bucket = REPORTS; optionalObjectAttributes = listOf(OptionalObjectAttributes.RestoreStatus) }.contents?.forEach {
        println("object: ${it.key} ${it.size} bytes ${it.storageClass} restore=${it.restoreStatus}")
    }
    // The prefix limits the list to the two newer keys, which gives three entries on a fresh
    // server: two for the overwritten key, with isLatest true only on the newer one, and one for
    // the other key.
    s3.listObjectVersions { bucket = REPORTS; prefix = "2024/" }.versions?.forEach {
        println("version: ${it.key} ${it.versionId} latest=${it.isLatest}")
    }
    // The upload is started and never completed or aborted, so the multipart listing has an open
    // upload to report; its upload id is not kept.
    s3.createMultipartUpload { bucket = REPORTS; key = "2024/big.csv" }
    s3.listMultipartUploads { bucket = REPORTS }.uploads?.forEach {
        println("upload: ${it.key} ${it.uploadId} initiator=${it.initiator}")
    }
}

// each bucket configuration put, read back and deleted
suspend fun configurations(s3: S3Client) {
    // Every configuration goes on the archive bucket; destinations that need a second bucket point
    // at the reports bucket.
    val b = ARCHIVE
    // Prints a label and a value; a null value, such as an absent field in a response, prints as
    // null.
    fun show(name: String, value: Any?) = println("$name: $value")
    // One tag is shared by the tiering filter, the metrics filter and bucket tagging. Inside
    // builders that have their own tags property, plain tags still names this local val, so those
    // assignments use this.tags.
    val tags = listOf(Tag { key = "team"; value = "study" })
    // The id is sent twice, as the request id and inside the configuration, and the get and delete
    // calls find the configuration by that same id.
    s3.putBucketIntelligentTieringConfiguration { bucket = b; id = "cold"; intelligentTieringConfiguration {
        id = "cold"; status = IntelligentTieringStatus.Enabled
        // An and filter matches only objects that have both the prefix and the tag.
        filter { and { prefix = "old/"; this.tags = tags } }
        // Worked rule: an object in the filter that is not read for 90 days moves to the Archive
        // Access tier.
        tierings = listOf(Tiering { days = 90; accessTier = IntelligentTieringAccessTier.ArchiveAccess })
    } }
    show("intelligent tiering", s3.getBucketIntelligentTieringConfiguration { bucket = b; id = "cold" }.intelligentTieringConfiguration)
    s3.deleteBucketIntelligentTieringConfiguration { bucket = b; id = "cold" }
    s3.putBucketInventoryConfiguration { bucket = b; id = "weekly"; inventoryConfiguration {
        id = "weekly"; isEnabled = true; includedObjectVersions = InventoryIncludedObjectVersions.Current
        schedule { frequency = InventoryFrequency.Weekly }
        // Inventory and analytics destinations take the bucket as an ARN, arn:aws:s3::: followed
        // by the name, not the plain name used elsewhere.
        destination { s3BucketDestination { bucket = "arn:aws:s3:::$REPORTS"; format = InventoryFormat.Csv; prefix = "inventory" } }
    } }
    show("inventory", s3.getBucketInventoryConfiguration { bucket = b; id = "weekly" }.inventoryConfiguration)
    // Maps each listed configuration to its id, so after the single put above it prints a
    // one-element list.
    show("inventory list", s3.listBucketInventoryConfigurations { bucket = b }.inventoryConfigurationList?.map { it.id })
    s3.deleteBucketInventoryConfiguration { bucket = b; id = "weekly" }
    s3.putBucketNotificationConfiguration { bucket = b; notificationConfiguration {
        topicConfigurations = listOf(TopicConfiguration {
            // fromValue builds the event from its wire name; the trailing wildcard covers every
            // object-created event kind.
            id = "uploads"; topicArn = "arn:aws:sns:us-east-1:123456789012:uploads"; events = listOf(Event.fromValue("s3:ObjectCreated:*"))
            // With this suffix rule, only keys ending in .csv raise the notification.
            filter { key { filterRules = listOf(FilterRule { name = FilterRuleName.Suffix; value = ".csv" }) } }
        })
    } }
    // The whole response is shown because the notification settings are spread over its topic,
    // queue and function lists rather than held in one field.
    show("notification", s3.getBucketNotificationConfiguration { bucket = b })
    // BucketOwnerEnforced makes the bucket owner own every object and turns ACLs off for the
    // bucket.
    s3.putBucketOwnershipControls { bucket = b; ownershipControls { rules = listOf(OwnershipControlsRule { objectOwnership = ObjectOwnership.BucketOwnerEnforced }) } }
    show("ownership controls", s3.getBucketOwnershipControls { bucket = b }.ownershipControls)
    s3.deleteBucketOwnershipControls { bucket = b }
    s3.putBucketAnalyticsConfiguration { bucket = b; id = "usage"; analyticsConfiguration {
        // The filter is a union, so exactly one of its variants is set, here Prefix.
        id = "usage"; filter = AnalyticsFilter.Prefix("2024/")
        // A data export needs both the schema version and a destination; the results are written
        // as CSV into the reports bucket.
        storageClassAnalysis { dataExport { outputSchemaVersion = StorageClassAnalysisSchemaVersion.V1
            destination { s3BucketDestination { bucket = "arn:aws:s3:::$REPORTS"; format = AnalyticsS3ExportFileFormat.Csv } } } }
    } }
    show("analytics", s3.getBucketAnalyticsConfiguration { bucket = b; id = "usage" }.analyticsConfiguration)
    s3.deleteBucketAnalyticsConfiguration { bucket = b; id = "usage" }
    s3.putBucketCors { bucket = b; corsConfiguration { corsRules = listOf(CorsRule {
        // maxAgeSeconds of 600 lets a browser cache a preflight answer for 10 minutes.
        allowedMethods = listOf("GET", "PUT"); allowedOrigins = listOf("https://example.org"); maxAgeSeconds = 600 }) } }
    show("cors", s3.getBucketCors { bucket = b }.corsRules)
    s3.deleteBucketCors { bucket = b }
    s3.putBucketEncryption { bucket = b; serverSideEncryptionConfiguration { rules = listOf(ServerSideEncryptionRule {
        // SSE-KMS with a key alias; bucketKeyEnabled makes S3 use a bucket-level key, which cuts
        // the number of KMS requests.
        applyServerSideEncryptionByDefault { sseAlgorithm = ServerSideEncryption.AwsKms; kmsMasterKeyId = "alias/reports" }; bucketKeyEnabled = true }) } }
    show("encryption", s3.getBucketEncryption { bucket = b }.serverSideEncryptionConfiguration)
    s3.deleteBucketEncryption { bucket = b }
    s3.putPublicAccessBlock { bucket = b; publicAccessBlockConfiguration {
        // Three of the four flags are on and blockPublicPolicy is off; the read back below returns
        // each flag separately.
        blockPublicAcls = true; ignorePublicAcls = true; blockPublicPolicy = false; restrictPublicBuckets = true } }
    show("public access block", s3.getPublicAccessBlock { bucket = b }.publicAccessBlockConfiguration)
    s3.deletePublicAccessBlock { bucket = b }
    // The raw string keeps the JSON quotes unescaped, and $b is interpolated so the Resource
    // covers every object in this bucket; the statement denies DeleteObject to any principal.
    s3.putBucketPolicy { bucket = b; policy = """{"Version":"2012-10-17","Statement":[{"Effect":"Deny","Principal":"*","Action":"s3:DeleteObject","Resource":"arn:aws:s3:::$b/*"}]}""" }
    show("policy", s3.getBucketPolicy { bucket = b }.policy)
    s3.deleteBucketPolicy { bucket = b }
    s3.putBucketMetricsConfiguration { bucket = b; id = "csv"; metricsConfiguration {
        // MetricsFilter.And wraps an operator that holds the prefix and the shared tag, and both
        // must match.
        id = "csv"; filter = MetricsFilter.And(MetricsAndOperator { prefix = "2024/"; this.tags = tags }) } }
    show("metrics", s3.getBucketMetricsConfiguration { bucket = b; id = "csv" }.metricsConfiguration)
    // Prints the full configuration objects, where the inventory list above prints ids only.
    show("metrics list", s3.listBucketMetricsConfigurations { bucket = b }.metricsConfigurationList)
    s3.deleteBucketMetricsConfiguration { bucket = b; id = "csv" }
    // Tagging has no tags property of its own, so plain tags names the shared list here.
    s3.putBucketTagging { bucket = b; tagging { tagSet = tags } }
    show("tagging", s3.getBucketTagging { bucket = b }.tagSet)
    s3.deleteBucketTagging { bucket = b }
    s3.putBucketWebsite { bucket = b; websiteConfiguration {
        indexDocument { suffix = "index.html" }
        // Worked rule: a request for old/a.html is redirected to new/a.html, with the matched
        // prefix replaced and the rest of the key kept.
        routingRules = listOf(RoutingRule { condition { keyPrefixEquals = "old/" }; redirect { replaceKeyPrefixWith = "new/" } })
    } }
    show("website", s3.getBucketWebsite { bucket = b })
    s3.deleteBucketWebsite { bucket = b }
    s3.putBucketReplication { bucket = b; replicationConfiguration {
        // Replication names an IAM role that S3 assumes in order to copy objects.
        role = "arn:aws:iam::123456789012:role/replication"
        // priority orders the rules when more than one rule matches an object.
        rules = listOf(ReplicationRule { id = "all"; status = ReplicationRuleStatus.Enabled; priority = 1
            filter = ReplicationRuleFilter.Prefix(""); deleteMarkerReplication { status = DeleteMarkerReplicationStatus.Disabled }
            // The destination is the reports bucket, again given as an ARN.
            destination { bucket = "arn:aws:s3:::$REPORTS" } })
    } }
    show("replication", s3.getBucketReplication { bucket = b }.replicationConfiguration)
    s3.deleteBucketReplication { bucket = b }
    s3.putBucketLifecycleConfiguration { bucket = b; lifecycleConfiguration { rules = listOf(LifecycleRule {
        id = "age"; status = ExpirationStatus.Enabled; filter = LifecycleRuleFilter.Prefix("2023/")
        // Worked rules for keys under the prefix: the current version moves to Glacier 30 days
        // after creation. A version becomes noncurrent when it is overwritten; it then moves to
        // Glacier Instant Retrieval 10 days later and expires 60 days later, except that the 2
        // newest noncurrent versions are kept.
        transitions = listOf(Transition { days = 30; storageClass = TransitionStorageClass.Glacier })
        noncurrentVersionTransitions = listOf(NoncurrentVersionTransition { noncurrentDays = 10; storageClass = TransitionStorageClass.GlacierIr })
        noncurrentVersionExpiration { noncurrentDays = 60; newerNoncurrentVersions = 2 }
    }) } }
    show("lifecycle", s3.getBucketLifecycleConfiguration { bucket = b }.rules)
    // The lifecycle delete call lacks the Configuration suffix that the put and get calls carry.
    s3.deleteBucketLifecycle { bucket = b }
    s3.putBucketLogging { bucket = b; bucketLoggingStatus { loggingEnabled {
        // Logs go to the reports bucket under logs/, not into the bucket being logged;
        // SimplePrefix asks for log keys made of the prefix followed by a timestamp.
        targetBucket = REPORTS; targetPrefix = "logs/"; targetObjectKeyFormat { simplePrefix = SimplePrefix {} } } } }
    // Logging is left on, because the S3 API has no delete call for it, only a put with an empty
    // status.
    show("logging", s3.getBucketLogging { bucket = b }.loggingEnabled)
    // Object Lock is also left set, and objects() then puts a legal hold and a retention date on
    // this same bucket; S3 accepts those only where Object Lock is enabled.
    s3.putObjectLockConfiguration { bucket = b; objectLockConfiguration {
        objectLockEnabled = ObjectLockEnabled.Enabled
        // Default retention: each new object version is held in Governance mode for 7 days after
        // it is written, unless a request sets otherwise.
        rule { defaultRetention { mode = ObjectLockRetentionMode.Governance; days = 7 } } } }
    show("object lock", s3.getObjectLockConfiguration { bucket = b }.objectLockConfiguration)
}

// object ACL, legal hold, retention, restore, attributes (ObjectPart), SelectObjectContent
suspend fun objects(s3: S3Client) {
    val b = ARCHIVE
    // Four lines, a header and three rows; the select at the end of this function reads this
    // object.
    s3.put(b, "steps.csv", "day,steps\nmon,5000\ntue,7000\nwed,6400\n")
    // A full access control policy replaces the object's ACL, owner and grants together, instead
    // of adding to it.
    s3.putObjectAcl { bucket = b; key = "steps.csv"; accessControlPolicy {
        owner { id = "owner-id"; displayName = "owner" }
        // One grant: read permission for the canonical user with this id.
        grants = listOf(Grant { grantee { type = Type.CanonicalUser; id = "reader-id" }; permission = Permission.Read })
    } }
    println("acl: " + s3.getObjectAcl { bucket = b; key = "steps.csv" }.grants)
    // A legal hold stays on until it is turned off, whatever the retention date.
    s3.putObjectLegalHold { bucket = b; key = "steps.csv"; legalHold { status = ObjectLockLegalHoldStatus.On } }
    println("legal hold: " + s3.getObjectLegalHold { bucket = b; key = "steps.csv" }.legalHold)
    s3.putObjectRetention { bucket = b; key = "steps.csv"; retention {
        // The retain-until instant is parsed from ISO 8601 text; in Governance mode it can be
        // lifted early only with the bypass permission.
        mode = ObjectLockRetentionMode.Governance; retainUntilDate = Instant.fromIso8601("2030-01-01T00:00:00Z") } }
    println("retention: " + s3.getObjectRetention { bucket = b; key = "steps.csv" }.retention)
    s3.put(b, "2022.csv", "day,steps\nfri,300\n", StorageClass.Glacier)
    // A 2-day restore at the Standard retrieval tier; the restore field of the head response
    // reports whether the request is still ongoing and, once it is done, when the copy expires.
    s3.restoreObject { bucket = b; key = "2022.csv"; restoreRequest { days = 2; glacierJobParameters { tier = Tier.Standard } } }
    println("restored: " + s3.headObject { bucket = b; key = "2022.csv" }.restore)
    // getObject hands the response to the block and closes the body stream when the block returns,
    // so the body is read inside it; the block's value is what getObject returns.
    println("restored body: " + s3.getObject(GetObjectRequest { bucket = b; key = "2022.csv" }) { it.body?.decodeToString() })
    val upload = s3.createMultipartUpload { bucket = b; key = "months.csv" }
    // Part numbers start at 1, so index 0 becomes part 1 and index 1 becomes part 2. mapIndexed is
    // inline, which lets the suspending upload run in its lambda, one part after another.
    val parts = listOf("day,steps\n", "jan,150000\n").mapIndexed { i, text ->
        val etag = s3.uploadPart { bucket = b; key = "months.csv"; uploadId = upload.uploadId; partNumber = i + 1; body = ByteStream.fromString(text) }.eTag
        // Completion must list each part number with the ETag returned for that part.
        CompletedPart { partNumber = i + 1; eTag = etag }
    }
    // The parts are joined in part-number order into one object.
    s3.completeMultipartUpload { bucket = b; key = "months.csv"; uploadId = upload.uploadId; multipartUpload { this.parts = parts } }
    val attributes = s3.getObjectAttributes { bucket = b; key = "months.csv"
        // Only the named attributes are returned. Worked size: the parts are 10 and 11 bytes, so
        // objectSize reads 21; ObjectParts describes the parts of a multipart object.
        objectAttributes = listOf(ObjectAttributes.ObjectParts, ObjectAttributes.ObjectSize, ObjectAttributes.StorageClass) }
    println("attributes: size=${attributes.objectSize} ${attributes.storageClass} parts=${attributes.objectParts}")
    s3.selectObjectContent(SelectObjectContentRequest {
        bucket = b; key = "steps.csv"; expression = "SELECT * FROM S3Object"; expressionType = ExpressionType.Sql
        // FileHeaderInfo.Use reads the first line as column names and leaves it out of the
        // records, so the three data rows come back.
        inputSerialization { csv { fileHeaderInfo = FileHeaderInfo.Use } }
        // Empty output settings keep the CSV defaults.
        outputSerialization { csv {} }
    }) { response ->
        response.payload?.collect { event ->
            when (event) {
                is SelectObjectContentEventStream.Records -> print("selected rows:\n" + event.value.payload?.decodeToString())
                is SelectObjectContentEventStream.Stats -> println("select stats: ${event.value.details}")
                is SelectObjectContentEventStream.End -> println("select end")
                else -> println("select event: $event")
            }
        }
    }
}

// the typed errors
suspend fun errors(s3: S3Client) {
    // Runs one call and prints either its result or the class and error code of the S3Exception;
    // any other exception is not caught and ends errors().
    suspend fun show(what: String, call: suspend () -> Any?) = try {
        println("$what: no error, got ${call()}")
    } catch (e: S3Exception) {
        println("$what: ${e::class.simpleName} (${e.sdkErrorMetadata.errorCode}: ${e.message})")
    }
    show("list a missing bucket") { s3.listObjectsV2 { bucket = "no-such-bucket" } }
    // S3 reports a missing key as NoSuchKey; the block returns the body only so that the call has
    // a value to print.
    show("get a missing key") { s3.getObject(GetObjectRequest { bucket = REPORTS; key = "missing.csv" }) { it.body } }
    show("acl of a missing key") { s3.putObjectAcl { bucket = REPORTS; key = "missing.csv"; acl = ObjectCannedAcl.Private } }
    // The upload is made and aborted outside show, so a failure here ends errors() instead of
    // being printed.
    val upload = s3.createMultipartUpload { bucket = REPORTS; key = "aborted.csv" }
    s3.abortMultipartUpload { bucket = REPORTS; key = "aborted.csv"; uploadId = upload.uploadId }
    // Aborting the same upload id again asks for an upload that no longer exists.
    show("abort an aborted upload") { s3.abortMultipartUpload { bucket = REPORTS; key = "aborted.csv"; uploadId = upload.uploadId } }
    // A HEAD response carries no body, so the error can carry only the status and headers.
    show("head a missing bucket") { s3.headBucket { bucket = "no-such-bucket" } }
    // Stored in Deep Archive, so the next two calls meet an archived object that must be restored
    // before it can be read.
    s3.put(REPORTS, "frozen.csv", "day,steps\nsat,0\n", StorageClass.DeepArchive)
    show("get an archived object") { s3.getObject(GetObjectRequest { bucket = REPORTS; key = "frozen.csv" }) { it.body } }
    // copySource names the source object as bucket/key.
    show("copy an archived object") { s3.copyObject { bucket = REPORTS; key = "thawed.csv"; copySource = "$REPORTS/frozen.csv" } }
    // Uses a key that listings() put in the default class; restore applies only to archived
    // objects, so this call is refused.
    show("restore an object in the active tier") { s3.restoreObject { bucket = REPORTS; key = "2024/02.csv"; restoreRequest { days = 1 } } }
}
