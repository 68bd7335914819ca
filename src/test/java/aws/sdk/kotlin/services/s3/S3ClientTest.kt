/*
 * Runs S3Client over real HTTP against an S3StandIn server that is started once for the whole
 * class. Each test works in its own bucket, named s1 to s5, because all tests share that one
 * server and client. The put, read and error helpers wrap the calls the tests repeat. Most checks
 * write a configuration and assert that reading it back gives an equal model, so a field lost
 * either when the request is written or when the response is read fails the equality.
 */
package aws.sdk.kotlin.services.s3

import aws.sdk.kotlin.runtime.auth.credentials.StaticCredentialsProvider
import aws.sdk.kotlin.services.s3.model.*
import aws.smithy.kotlin.runtime.content.ByteStream
import aws.smithy.kotlin.runtime.content.decodeToString
import aws.smithy.kotlin.runtime.net.url.Url
import aws.smithy.kotlin.runtime.time.Instant
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.valrorex.spotlight.stub.S3StandIn

// S3Client, through the project's serde classes, against the S3 stand-in server.
class S3ClientTest {
    /**
     * One server and one client serve every test; both lateinit fields are set in start before any
     * test runs and are released in stop after the last one.
     */
    companion object {
        private lateinit var server: S3StandIn
        private lateinit var s3: S3Client

        @BeforeClass @JvmStatic fun start() {
            // The endpoint is built from server.port rather than from the 0 passed in, so the
            // client follows whatever port the server actually listens on.
            server = S3StandIn(0).start()
            s3 = S3Client {
                // Path style keeps the bucket in the URL path, since a bare IP endpoint has no
                // host name to carry a bucket subdomain; the region set here is the one headBucket
                // is expected to report in buckets.
                region = "us-east-1"; endpointUrl = Url.parse("http://127.0.0.1:${server.port}"); forcePathStyle = true
                // Fixed static keys let the client sign requests without looking for credentials
                // in the environment.
                credentialsProvider = StaticCredentialsProvider { accessKeyId = "KEY"; secretAccessKey = "secret" }
            }
        }

        /**
         * The client is closed before the server stops, so no open connection outlives the server.
         */
        @AfterClass @JvmStatic fun stop() { s3.close(); server.stop() }
    }

    /**
     * The storage class defaults to null, so only calls that need an archived object pass Glacier;
     * the PutObject response is returned so callers can read its versionId.
     */
    private suspend fun put(b: String, key: String, text: String, storageClass: StorageClass? = null) =
        s3.putObject { bucket = b; this.key = key; body = ByteStream.fromString(text); this.storageClass = storageClass }

    /**
     * The AssertionError is thrown inside the try but is not an S3Exception, so it escapes the
     * catch and fails the test when the call succeeds.
     */
    private suspend fun error(call: suspend () -> Any?): S3Exception =
        try { call(); throw AssertionError("no error") } catch (e: S3Exception) { e }

    /**
     * getObject hands the response to the block while the body is still open, so the body is
     * decoded there; a response without a body yields null.
     */
    private suspend fun read(b: String, key: String) = s3.getObject(GetObjectRequest { bucket = b; this.key = key }) { it.body?.decodeToString() }

    /**
     * containsAll rather than equality, because buckets created by tests that ran earlier on the
     * shared server may also be listed.
     */
    @Test fun buckets() = runBlocking {
        listOf("s1-a", "s1-b", "s1-dir--use1-az4--x-s3").forEach { s3.createBucket { bucket = it } }
        assertTrue(s3.listBuckets {}.buckets!!.map { it.name }.containsAll(listOf("s1-a", "s1-b")))
        // Only the name ending in --x-s3 is expected from the directory listing, as an exact list,
        // since no other test creates such a name.
        assertEquals(listOf("s1-dir--use1-az4--x-s3"), s3.listDirectoryBuckets {}.buckets?.map { it.name })
        assertEquals("us-east-1", s3.headBucket { bucket = "s1-a" }.bucketRegion)
    }

    @Test fun listings() = runBlocking {
        val b = "s2".also { s3.createBucket { bucket = it } }
        // Versioning is switched on before the puts, so the two writes of a.csv keep two distinct
        // versionIds instead of one replacing the other.
        s3.putBucketVersioning { bucket = b; versioningConfiguration { status = BucketVersioningStatus.Enabled } }
        val v1 = put(b, "a.csv", "1").versionId
        val v2 = put(b, "a.csv", "22").versionId
        put(b, "old.csv", "0", StorageClass.Glacier)
        // Restoring the archived object gives the listing below a restore status to report.
        s3.restoreObject { bucket = b; key = "old.csv"; restoreRequest { days = 1 } }
        val listed = s3.listObjectsV2 { bucket = b; optionalObjectAttributes = listOf(OptionalObjectAttributes.RestoreStatus) }
        val objects = listed.contents!!
        // Sizes are the byte lengths of the last bodies written: "22" is 2 bytes and "0" is 1, and
        // the entries come in key order.
        assertEquals(listOf("a.csv" to 2L, "old.csv" to 1L), objects.map { it.key to it.size })
        // a.csv was never archived and so carries no restore status, while old.csv reports its
        // restore as finished, not in progress.
        assertEquals(listOf(null, false), objects.map { it.restoreStatus?.isRestoreInProgress })
        // The one-day restore must expire after the current time.
        assertTrue(objects[1].restoreStatus!!.restoreExpiryDate!! > Instant.now())
        assertEquals(false, listed.isTruncated)
        val versions = s3.listObjectVersions { bucket = b; prefix = "a" }.versions!!
        // Newest version first: v2, written second, is the only one flagged as latest.
        assertEquals(listOf(v2 to true, v1 to false), versions.map { it.versionId to it.isLatest })
        // In a versioned bucket the delete leaves a delete marker between the two versions of
        // b.csv, so versions and markers are listed separately.
        put(b, "b.csv", "3"); s3.deleteObject { bucket = b; key = "b.csv" }; put(b, "b.csv", "4")
        val trail = s3.listObjectVersions { bucket = b }
        // Five versions sorted by key: two for a.csv, two for b.csv, one for old.csv; the delete
        // marker appears only in its own list.
        assertEquals(listOf("a.csv", "a.csv", "b.csv", "b.csv", "old.csv"), trail.versions!!.map { it.key })
        assertEquals(listOf("b.csv"), trail.deleteMarkers!!.map { it.key })
        val id = s3.createMultipartUpload { bucket = b; key = "big.csv" }.uploadId
        // An upload that was started but never completed still shows in the listing; single()
        // fails if the bucket holds any other open upload.
        val upload = s3.listMultipartUploads { bucket = b }.uploads!!.single()
        assertEquals(listOf("big.csv", id), listOf(upload.key, upload.uploadId))
        assertNotNull(upload.initiator!!.id)
    }

    /**
     * Each block puts one kind of bucket configuration and compares what comes back with what was
     * sent; arn serves as the destination for both inventory and replication, and tags are reused
     * by several configurations.
     */
    @Test fun bucketConfigurations() = runBlocking {
        val b = "s3".also { s3.createBucket { bucket = it } }
        val arn = "arn:aws:s3:::s3-target"
        val tags = listOf(Tag { key = "team"; value = "study" })
        // The filter nests prefix and tags inside an And operator, and the tiering sits in a list,
        // so nested and repeated elements are both covered.
        val tiering = IntelligentTieringConfiguration { id = "t"; status = IntelligentTieringStatus.Enabled; filter { and { prefix = "p/"; this.tags = tags } }
            tierings = listOf(Tiering { days = 90; accessTier = IntelligentTieringAccessTier.ArchiveAccess }) }
        s3.putBucketIntelligentTieringConfiguration { bucket = b; id = "t"; intelligentTieringConfiguration = tiering }
        assertEquals(tiering, s3.getBucketIntelligentTieringConfiguration { bucket = b; id = "t" }.intelligentTieringConfiguration)
        val inventory = InventoryConfiguration { id = "i"; isEnabled = true; includedObjectVersions = InventoryIncludedObjectVersions.All
            schedule { frequency = InventoryFrequency.Daily }; destination { s3BucketDestination { bucket = arn; format = InventoryFormat.Csv } } }
        s3.putBucketInventoryConfiguration { bucket = b; id = "i"; inventoryConfiguration = inventory }
        assertEquals(inventory, s3.getBucketInventoryConfiguration { bucket = b; id = "i" }.inventoryConfiguration)
        // The list call must return exactly the one inventory configuration stored under id "i".
        assertEquals(listOf(inventory), s3.listBucketInventoryConfigurations { bucket = b }.inventoryConfigurationList)
        val topic = TopicConfiguration { topicArn = "arn:aws:sns:us-east-1:1:t"; events = listOf(Event.S3ObjectCreated)
            filter { key { filterRules = listOf(FilterRule { name = FilterRuleName.Suffix; value = ".csv" }) } } }
        s3.putBucketNotificationConfiguration { bucket = b; notificationConfiguration { topicConfigurations = listOf(topic) } }
        assertEquals(listOf(topic), s3.getBucketNotificationConfiguration { bucket = b }.topicConfigurations)
        val ownership = OwnershipControls { rules = listOf(OwnershipControlsRule { objectOwnership = ObjectOwnership.BucketOwnerPreferred }) }
        s3.putBucketOwnershipControls { bucket = b; ownershipControls = ownership }
        assertEquals(ownership, s3.getBucketOwnershipControls { bucket = b }.ownershipControls)
        // Analytics uses the Prefix member of its filter union, while metrics below uses the And
        // member, so both kinds of union member are read back.
        val analytics = AnalyticsConfiguration { id = "a"; filter = AnalyticsFilter.Prefix("p/"); storageClassAnalysis {} }
        s3.putBucketAnalyticsConfiguration { bucket = b; id = "a"; analyticsConfiguration = analytics }
        assertEquals(analytics, s3.getBucketAnalyticsConfiguration { bucket = b; id = "a" }.analyticsConfiguration)
        val cors = listOf(CorsRule { allowedMethods = listOf("GET"); allowedOrigins = listOf("*"); maxAgeSeconds = 60 })
        s3.putBucketCors { bucket = b; corsConfiguration { corsRules = cors } }
        assertEquals(cors, s3.getBucketCors { bucket = b }.corsRules)
        val encryption = ServerSideEncryptionConfiguration { rules = listOf(ServerSideEncryptionRule {
            applyServerSideEncryptionByDefault { sseAlgorithm = ServerSideEncryption.AwsKms; kmsMasterKeyId = "k" } }) }
        s3.putBucketEncryption { bucket = b; serverSideEncryptionConfiguration = encryption }
        assertEquals(encryption, s3.getBucketEncryption { bucket = b }.serverSideEncryptionConfiguration)
        val block = PublicAccessBlockConfiguration { blockPublicAcls = true; ignorePublicAcls = false; restrictPublicBuckets = true }
        s3.putPublicAccessBlock { bucket = b; publicAccessBlockConfiguration = block }
        assertEquals(block, s3.getPublicAccessBlock { bucket = b }.publicAccessBlockConfiguration)
        // The policy is compared as an exact string, so the server must return the JSON text as
        // stored, not reformatted.
        val policy = """{"Version":"2012-10-17","Statement":[]}"""
        s3.putBucketPolicy { bucket = b; this.policy = policy }
        assertEquals(policy, s3.getBucketPolicy { bucket = b }.policy)
        val metrics = MetricsConfiguration { id = "m"; filter = MetricsFilter.And(MetricsAndOperator { prefix = "p/"; this.tags = tags }) }
        s3.putBucketMetricsConfiguration { bucket = b; id = "m"; metricsConfiguration = metrics }
        assertEquals(metrics, s3.getBucketMetricsConfiguration { bucket = b; id = "m" }.metricsConfiguration)
        assertEquals(listOf(metrics), s3.listBucketMetricsConfigurations { bucket = b }.metricsConfigurationList)
        s3.putBucketTagging { bucket = b; tagging { tagSet = tags } }
        assertEquals(tags, s3.getBucketTagging { bucket = b }.tagSet)
        val routing = listOf(RoutingRule { condition { keyPrefixEquals = "old/" }; redirect { replaceKeyPrefixWith = "new/" } })
        s3.putBucketWebsite { bucket = b; websiteConfiguration { indexDocument { suffix = "index.html" }; routingRules = routing } }
        // Only the index suffix and the routing rules are compared, as one pair, rather than the
        // whole response.
        s3.getBucketWebsite { bucket = b }.let { assertEquals("index.html" to routing, it.indexDocument?.suffix to it.routingRules) }
        val replication = ReplicationConfiguration { role = "r"; rules = listOf(ReplicationRule {
            status = ReplicationRuleStatus.Enabled; filter = ReplicationRuleFilter.Prefix("p/"); destination { bucket = arn } }) }
        s3.putBucketReplication { bucket = b; replicationConfiguration = replication }
        assertEquals(replication, s3.getBucketReplication { bucket = b }.replicationConfiguration)
        val lifecycle = listOf(LifecycleRule { status = ExpirationStatus.Enabled; filter = LifecycleRuleFilter.Prefix("p/")
            transitions = listOf(Transition { days = 30; storageClass = TransitionStorageClass.Glacier })
            noncurrentVersionTransitions = listOf(NoncurrentVersionTransition { noncurrentDays = 10; storageClass = TransitionStorageClass.DeepArchive })
            // Expiration of noncurrent versions carries both a day count and a count of newer
            // versions to keep, so both numbers must survive the round trip.
            noncurrentVersionExpiration { noncurrentDays = 60; newerNoncurrentVersions = 2 } })
        s3.putBucketLifecycleConfiguration { bucket = b; lifecycleConfiguration { this.rules = lifecycle } }
        assertEquals(lifecycle, s3.getBucketLifecycleConfiguration { bucket = b }.rules)
        val logging = LoggingEnabled { targetBucket = "t"; targetPrefix = "logs/"
            targetObjectKeyFormat { partitionedPrefix { partitionDateSource = PartitionDateSource.EventTime } } }
        s3.putBucketLogging { bucket = b; bucketLoggingStatus { loggingEnabled = logging } }
        assertEquals(logging, s3.getBucketLogging { bucket = b }.loggingEnabled)
        val lock = ObjectLockConfiguration { objectLockEnabled = ObjectLockEnabled.Enabled
            rule { defaultRetention { mode = ObjectLockRetentionMode.Compliance; years = 1 } } }
        s3.putObjectLockConfiguration { bucket = b; objectLockConfiguration = lock }
        assertEquals(lock, s3.getObjectLockConfiguration { bucket = b }.objectLockConfiguration)

        // After these deletes, each matching get must fail rather than return an empty
        // configuration.
        s3.deleteBucketTagging { bucket = b }
        s3.deleteBucketWebsite { bucket = b }
        s3.deleteBucketReplication { bucket = b }
        // The expected codes are listed in the same order as the three failing calls; the
        // replication code has a different form from the other two, so each is spelled out.
        assertEquals(listOf("NoSuchTagSet", "NoSuchWebsiteConfiguration", "ReplicationConfigurationNotFoundError"), listOf(error { s3.getBucketTagging { bucket = b } },
            error { s3.getBucketWebsite { bucket = b } }, error { s3.getBucketReplication { bucket = b } }).map { it.sdkErrorMetadata.errorCode })
    }

    /**
     * One key collects an ACL, a legal hold and a retention period, and each is read back after it
     * is set.
     */
    @Test fun objects() = runBlocking {
        val b = "s4".also { s3.createBucket { bucket = it } }
        val k = "steps.csv"
        put(b, k, "day,steps\nmon,5000\ntue,7000\n")
        val grants = listOf(Grant { grantee { type = Type.CanonicalUser; id = "reader" }; permission = Permission.Read })
        s3.putObjectAcl { bucket = b; key = k; accessControlPolicy { owner { id = "me" }; this.grants = grants } }
        assertEquals(grants, s3.getObjectAcl { bucket = b; key = k }.grants)
        s3.putObjectLegalHold { bucket = b; key = k; legalHold { status = ObjectLockLegalHoldStatus.On } }
        assertEquals(ObjectLockLegalHoldStatus.On, s3.getObjectLegalHold { bucket = b; key = k }.legalHold?.status)
        // The retention date is a whole number of epoch seconds.
        val retention = ObjectLockRetention { mode = ObjectLockRetentionMode.Governance; retainUntilDate = Instant.fromEpochSeconds(1_900_000_000) }
        s3.putObjectRetention { bucket = b; key = k; this.retention = retention }
        assertEquals(retention, s3.getObjectRetention { bucket = b; key = k }.retention)

        put(b, "old.csv", "day,steps\n", StorageClass.Glacier)
        s3.restoreObject { bucket = b; key = "old.csv"; restoreRequest { days = 2 } }
        // Once it has been restored, the archived object can be read; typedErrors shows that
        // reading an archived object that was never restored fails.
        assertEquals("day,steps\n", read(b, "old.csv"))

        val id = s3.createMultipartUpload { bucket = b; key = "m.csv" }.uploadId
        // Part numbers start at 1, and each part's ETag from uploadPart is recorded with its
        // number for the completing call.
        val parts = listOf("day,steps\n", "wed,1\n").mapIndexed { i, text ->
            val etag = s3.uploadPart { bucket = b; key = "m.csv"; uploadId = id; partNumber = i + 1; body = ByteStream.fromString(text) }.eTag
            CompletedPart { partNumber = i + 1; eTag = etag } }
        s3.completeMultipartUpload { bucket = b; key = "m.csv"; uploadId = id; multipartUpload { this.parts = parts } }
        val attributes = s3.getObjectAttributes { bucket = b; key = "m.csv"; objectAttributes = listOf(ObjectAttributes.ObjectParts, ObjectAttributes.ObjectSize) }
        // 16 bytes is the 10 of "day,steps\n" plus the 6 of "wed,1\n"; the parts list below shows
        // the same split, one size per part number.
        assertEquals(16L, attributes.objectSize)
        assertEquals(2, attributes.objectParts?.totalPartsCount)
        assertEquals(listOf(1 to 10L, 2 to 6L), attributes.objectParts?.parts?.map { it.partNumber to it.size })

        val rows = StringBuilder()
        s3.selectObjectContent(SelectObjectContentRequest { bucket = b; key = k; expression = "SELECT * FROM S3Object"
            // With FileHeaderInfo.Use the first CSV line is read as the header, so only the two
            // data rows are returned.
            expressionType = ExpressionType.Sql; inputSerialization { csv { fileHeaderInfo = FileHeaderInfo.Use } }; outputSerialization { csv {} }
        }) { it.payload!!.collect { e -> if (e is SelectObjectContentEventStream.Records) rows.append(e.value.payload!!.decodeToString()) } }
        // Only Records events add to the text; other events in the stream are skipped, so rows
        // holds just the selected data.
        assertEquals("mon,5000\ntue,7000\n", rows.toString())
    }

    /**
     * Each failing call must throw the modelled subclass of S3Exception that matches its error,
     * not just any S3Exception.
     */
    @Test fun typedErrors() = runBlocking {
        val b = "s5".also { s3.createBucket { bucket = it } }
        put(b, "cold.csv", "x", StorageClass.Glacier)
        put(b, "warm.csv", "x")
        val id = s3.createMultipartUpload { bucket = b; key = "u" }.uploadId
        // The upload is aborted once here so that aborting it a second time below fails with
        // NoSuchUpload.
        s3.abortMultipartUpload { bucket = b; key = "u"; uploadId = id }
        assertTrue(error { s3.listObjectsV2 { bucket = "missing" } } is NoSuchBucket)
        assertTrue(error { read(b, "missing.csv") } is NoSuchKey)
        assertTrue(error { s3.putObjectAcl { bucket = b; key = "missing.csv"; acl = ObjectCannedAcl.Private } } is NoSuchKey)
        assertTrue(error { s3.abortMultipartUpload { bucket = b; key = "u"; uploadId = id } } is NoSuchUpload)
        // headBucket on a missing bucket gives NotFound rather than NoSuchBucket; a HEAD response
        // has no body, so no error code can be read from one.
        assertTrue(error { s3.headBucket { bucket = "missing" } } is NotFound)
        // cold.csv is archived and was never restored, so both reading it and copying from it
        // fail, each with its own type.
        assertTrue(error { read(b, "cold.csv") } is InvalidObjectState)
        assertTrue(error { s3.copyObject { bucket = b; key = "copy.csv"; copySource = "$b/cold.csv" } } is ObjectNotInActiveTierError)
        // warm.csv was written without a storage class and is already in an active tier, so asking
        // to restore it fails.
        assertTrue(error { s3.restoreObject { bucket = b; key = "warm.csv"; restoreRequest { days = 1 } } } is ObjectAlreadyInActiveTierError)
        val select = SelectObjectContentRequest { bucket = b; key = "warm.csv"; expression = "SELECT s._1 FROM S3Object s" }
        // This error is checked by its code, not by its class.
        assertEquals("UnsupportedSqlOperation", error { s3.selectObjectContent(select) { } }.sdkErrorMetadata.errorCode)
    }
}
