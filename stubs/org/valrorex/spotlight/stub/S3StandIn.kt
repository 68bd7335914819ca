/*
 * A stand-in for Amazon S3, which can't be had here: a small in-memory S3 REST server on loopback, built on the JDK's
 * com.sun.net.httpserver, for S3Client and the app's upload to talk to. Path-style addressing (/bucket/key), S3's query
 * subresources, XML documents and XML errors. It checks no signature and keeps nothing on disk.
 * Start it with the port as argument or -Ds3.port (0 picks a free port); it prints the port it listens on.
 */
package org.valrorex.spotlight.stub

import aws.smithy.kotlin.runtime.awsprotocol.eventstream.Header
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.HeaderValue
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.Message
import aws.smithy.kotlin.runtime.io.SdkBuffer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.TreeMap
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory

class S3StandIn(port: Int = 0) {
    private class S3Error(val status: Int, val code: String, message: String, val extra: String = "") : Exception(message)

    private class Obj(val key: String, val versionId: String, val data: ByteArray, val etag: String, val headers: Map<String, String>,
                      val storageClass: String, val partSizes: List<Long> = emptyList(), val deleteMarker: Boolean = false) {
        val modified: Instant = now()
        var restoreExpiry: Instant? = null
        val sub = HashMap<String, ByteArray>()
        val archived get() = storageClass == "GLACIER" || storageClass == "DEEP_ARCHIVE"
    }

    private class Upload(val key: String, val id: String, val headers: Map<String, String>, val storageClass: String) {
        val initiated: Instant = now()
        val parts = TreeMap<Int, ByteArray>()
    }

    private class Bucket(val name: String) {
        val created: Instant = now()
        val objects = TreeMap<String, MutableList<Obj>>() // versions of each key, oldest first
        val configs = TreeMap<String, ByteArray>()        // "subresource" or "subresource?id" -> stored document
        val uploads = LinkedHashMap<String, Upload>()
        val versioned get() = configs["versioning"]?.let { "<Status>Enabled</Status>" in String(it) } == true
        fun current(key: String) = objects[key]?.lastOrNull()?.takeUnless { it.deleteMarker }
    }

    private class Req(val x: HttpExchange) {
        val method: String = x.requestMethod
        val bucket: String
        val key: String
        val query = LinkedHashMap<String, String>()
        val xid: String?
        val body: ByteArray = x.requestBody.readAllBytes()
        init {
            val path = x.requestURI.rawPath.removePrefix("/")
            bucket = decode(path.substringBefore('/'))
            key = if ('/' in path) path.substringAfter('/').split('/').joinToString("/") { decode(it) } else ""
            x.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach { query[decode(it.substringBefore('='))] = decode(it.substringAfter('=', "")) }
            xid = query.remove("x-id")
        }
        fun header(name: String): String? = x.requestHeaders[name]?.joinToString(",")
    }

    private class Resp(val status: Int = 200, val body: ByteArray? = null, val headers: Map<String, String> = emptyMap())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val buckets = TreeMap<String, Bucket>()
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { x -> serve(x) }
    }

    fun start(): S3StandIn = apply { server.start() }
    fun stop() = server.stop(0)

    private fun serve(x: HttpExchange) = x.use {
        val req = Req(x)
        val resp = try {
            synchronized(this) { route(req) }
        } catch (e: Exception) {
            val error = e as? S3Error ?: S3Error(500, "InternalError", "We encountered an internal error: $e")
            Resp(error.status, if (req.method == "HEAD") null
                else doc("Error", t("Code", error.code) + t("Message", error.message) + error.extra + t("RequestId", requestId()), ns = false))
        }
        resp.headers.forEach { (k, v) -> x.responseHeaders.add(k, v) }
        x.responseHeaders.add("x-amz-request-id", requestId())
        if (resp.body != null && !x.responseHeaders.containsKey("Content-Type")) x.responseHeaders.add("Content-Type", "application/xml")
        val length = resp.body?.size?.toLong() ?: -1L
        if (req.method == "HEAD" || resp.status == 204 || length <= 0) {
            x.sendResponseHeaders(resp.status, -1)
        } else {
            x.sendResponseHeaders(resp.status, length)
            x.responseBody.write(resp.body)
        }
    }

    private fun route(r: Req): Resp {
        if (r.bucket.isEmpty()) return listBuckets(directory = r.xid == "ListDirectoryBuckets")
        // Any bucket name is accepted here, where S3 refuses names that break its naming rules
        // with InvalidBucketName.
        if (r.key.isEmpty() && r.method == "PUT" && r.query.isEmpty()) return createBucket(r.bucket)
        val b = buckets[r.bucket] ?: throw S3Error(404, "NoSuchBucket", "The specified bucket does not exist", t("BucketName", r.bucket))
        val q = r.query
        // A bucket GET with neither list-type nor a known subresource falls to config and its 501,
        // so S3's older ListObjects (version 1) call gets NotImplemented here.
        if (r.key.isEmpty()) return when {
            // The region is always us-east-1, whatever region the client named, where S3 reports
            // the region the bucket was made in.
            r.method == "HEAD" -> Resp(headers = mapOf("x-amz-bucket-region" to REGION))
            r.method == "DELETE" && q.isEmpty() -> {
                if (b.objects.isNotEmpty()) throw S3Error(409, "BucketNotEmpty", "The bucket you tried to delete is not empty")
                buckets.remove(b.name); Resp(204)
            }
            "list-type" in q -> listObjects(b, r)
            "versions" in q -> listVersions(b, q["prefix"] ?: "")
            "uploads" in q -> listUploads(b, q["prefix"] ?: "")
            else -> config(b, r)
        }
        return when {
            "uploads" in q && r.method == "POST" -> {
                val u = Upload(r.key, UUID.randomUUID().toString(), userHeaders(r), r.header("x-amz-storage-class") ?: "STANDARD")
                b.uploads[u.id] = u
                Resp(body = doc("InitiateMultipartUploadResult", t("Bucket", b.name) + t("Key", u.key) + t("UploadId", u.id)))
            }
            "uploadId" in q -> upload(b, r)
            "select" in q && r.method == "POST" -> select(b, r)
            "restore" in q && r.method == "POST" -> restore(b, r)
            "attributes" in q && r.method == "GET" -> attributes(b, r)
            q.keys.any { it in OBJECT_SUBRESOURCES } -> objectSubresource(b, r)
            r.method == "PUT" -> putObject(b, r)
            r.method == "DELETE" -> deleteObject(b, r.key, q["versionId"])
            else -> getObject(b, r)
        }
    }

    private fun createBucket(name: String): Resp {
        if (name in buckets) throw S3Error(409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded and you already own it.")
        buckets[name] = Bucket(name)
        return Resp(headers = mapOf("Location" to "/$name"))
    }

    private fun listBuckets(directory: Boolean): Resp {
        val list = buckets.values.filter { it.name.endsWith("--x-s3") == directory }
            .joinToString("") { e("Bucket", t("Name", it.name) + t("CreationDate", it.created)) }
        return Resp(body = if (directory) doc("ListAllMyDirectoryBucketsResult", e("Buckets", list))
        else doc("ListAllMyBucketsResult", owner("Owner") + e("Buckets", list)))
    }

    // A bucket configuration: PUT stores the document, GET returns it, DELETE removes it; configurations with an id
    // (?inventory&id=...) are listed by a GET without id.
    private fun config(b: Bucket, r: Req): Resp {
        val sub = r.query.keys.firstOrNull { it in CONFIGS || it == "acl" }
            ?: throw S3Error(501, "NotImplemented", "A header or query you provided implies functionality that is not implemented")
        val id = r.query["id"]
        val slot = if (id != null) "$sub?$id" else sub
        // PUT stores the body as sent, unparsed, and an empty body is dropped with a 200, where S3
        // checks the document and refuses a missing one.
        return when (r.method) {
            "PUT" -> { if (r.body.isNotEmpty()) b.configs[slot] = r.body; Resp() }
            "DELETE" -> { b.configs.remove(slot); Resp(204) }
            else -> {
                val list = LIST_ROOTS[sub]
                if (id == null && list != null) {
                    val items = b.configs.filterKeys { it.startsWith("$sub?") }.values.joinToString("") { inner(it) }
                    Resp(body = doc(list, t("IsTruncated", false) + items))
                } else Resp(body = b.configs[slot] ?: missing(sub, b.name), headers = if (sub == "policy") mapOf("Content-Type" to "application/json") else emptyMap())
            }
        }
    }

    private fun missing(sub: String, bucket: String): ByteArray {
        if (sub == "acl") return doc("AccessControlPolicy", owner("Owner") + e("AccessControlList",
            "<Grant><Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CanonicalUser\">" +
                t("ID", OWNER_ID) + t("DisplayName", OWNER_NAME) + "</Grantee>" + t("Permission", "FULL_CONTROL") + "</Grant>"))
        val answer = CONFIGS.getValue(sub)
        if (answer.startsWith("<")) return doc(answer.substring(1), "")
        throw S3Error(404, answer, "The specified configuration does not exist", t("BucketName", bucket))
    }

    private fun objectSubresource(b: Bucket, r: Req): Resp {
        val sub = r.query.keys.first { it in OBJECT_SUBRESOURCES }
        val o = find(b, r.key, r.query["versionId"])
        return when (r.method) {
            "PUT" -> { if (r.body.isNotEmpty()) o.sub[sub] = r.body; Resp(headers = versionHeader(o)) }
            "DELETE" -> { o.sub.remove(sub); Resp(204, headers = versionHeader(o)) }
            else -> Resp(body = o.sub[sub] ?: when (sub) {
                "acl" -> missing("acl", b.name)
                "tagging" -> doc("Tagging", "<TagSet></TagSet>")
                else -> throw S3Error(404, "NoSuchObjectLockConfiguration", "The specified object does not have a ObjectLock configuration")
            }, headers = versionHeader(o))
        }
    }

    private fun putObject(b: Bucket, r: Req): Resp {
        val source = r.header("x-amz-copy-source")
        val storageClass = r.header("x-amz-storage-class") ?: "STANDARD"
        if (source == null) {
            // No Content-MD5 header is checked against the body, where S3 answers a mismatch with
            // BadDigest.
            val o = store(b, r.key, r.body, md5(r.body), userHeaders(r), storageClass)
            return Resp(headers = versionHeader(o) + ("ETag" to o.etag))
        }
        val path = decode(source.substringBefore('?')).removePrefix("/")
        val from = buckets[path.substringBefore('/')] ?: throw S3Error(404, "NoSuchBucket", "The specified bucket does not exist")
        val src = find(from, path.substringAfter('/'), source.substringAfter("versionId=", "").ifEmpty { null })
        if (src.archived && src.restoreExpiry == null) throw S3Error(403, "ObjectNotInActiveTierError", "The source object of the COPY action is not in the active tier and is only stored in Amazon S3 Glacier.")
        // A copy always takes the source's stored headers; x-amz-metadata-directive REPLACE, which
        // S3 honours by taking the request's own headers, is ignored.
        val o = store(b, r.key, src.data, src.etag, src.headers, storageClass)
        return Resp(body = doc("CopyObjectResult", t("ETag", o.etag) + t("LastModified", o.modified)), headers = versionHeader(o))
    }

    private fun store(b: Bucket, key: String, data: ByteArray, etag: String, headers: Map<String, String>, storageClass: String,
                      partSizes: List<Long> = emptyList(), deleteMarker: Boolean = false): Obj {
        val versions = b.objects.getOrPut(key) { mutableListOf() }
        val versionId = if (b.versioned) UUID.randomUUID().toString().replace("-", "") else "null"
        versions.removeAll { it.versionId == versionId }
        return Obj(key, versionId, data, etag, headers, storageClass, partSizes, deleteMarker).also { versions.add(it) }
    }

    private fun find(b: Bucket, key: String, versionId: String?): Obj {
        if (versionId != null) return b.objects[key]?.firstOrNull { it.versionId == versionId }
            ?: throw S3Error(404, "NoSuchVersion", "The specified version does not exist.", t("Key", key) + t("VersionId", versionId))
        return b.current(key) ?: throw S3Error(404, "NoSuchKey", "The specified key does not exist.", t("Key", key))
    }

    /**
     * Range and conditional headers (If-Match, If-None-Match, If-Modified-Since) are ignored, so
     * the whole object comes back with 200, where S3 answers 206, 304 or 412.
     */
    private fun getObject(b: Bucket, r: Req): Resp {
        val o = find(b, r.key, r.query["versionId"])
        if (r.method == "GET" && o.archived && o.restoreExpiry == null)
            throw S3Error(403, "InvalidObjectState", "The operation is not valid for the object's storage class", t("StorageClass", o.storageClass))
        val headers = LinkedHashMap(o.headers)
        headers.putIfAbsent("content-type", "binary/octet-stream")
        headers += versionHeader(o) + ("ETag" to o.etag) + ("Last-Modified" to httpDate(o.modified))
        if (o.storageClass != "STANDARD") headers["x-amz-storage-class"] = o.storageClass
        o.restoreExpiry?.let { headers["x-amz-restore"] = "ongoing-request=\"false\", expiry-date=\"${httpDate(it)}\"" }
        if (o.partSizes.isNotEmpty()) headers["x-amz-mp-parts-count"] = "${o.partSizes.size}"
        if (r.method == "HEAD") headers["Content-Length"] = "${o.data.size}"
        return Resp(body = if (r.method == "HEAD") null else o.data, headers = headers)
    }

    private fun deleteObject(b: Bucket, key: String, versionId: String?): Resp {
        val versions = b.objects[key] ?: return Resp(204)
        if (versionId != null) versions.removeAll { it.versionId == versionId }
        else if (b.versioned) return store(b, key, ByteArray(0), "", emptyMap(), "STANDARD", deleteMarker = true)
            .let { Resp(204, headers = versionHeader(it) + ("x-amz-delete-marker" to "true")) }
        else versions.clear()
        if (versions.isEmpty()) b.objects.remove(key)
        return Resp(204, headers = if (versionId != null) mapOf("x-amz-version-id" to versionId) else emptyMap())
    }

    private fun upload(b: Bucket, r: Req): Resp {
        val u = b.uploads[r.query["uploadId"]] ?: throw S3Error(404, "NoSuchUpload",
            "The specified upload does not exist. The upload ID may be invalid, or the upload may have been aborted or completed.", t("UploadId", r.query["uploadId"]))
        return when (r.method) {
            "PUT" -> { u.parts[r.query["partNumber"]!!.toInt()] = r.body; Resp(headers = mapOf("ETag" to md5(r.body))) }
            "DELETE" -> { b.uploads.remove(u.id); Resp(204) }
            "POST" -> {
                // Completing checks only that each listed part number exists: the listed ETags,
                // the order of the parts and S3's 5 MiB minimum for every part but the last are
                // not checked, and a body naming no parts completes with every stored part.
                val numbers = texts(r.body, "PartNumber").map { it.toInt() }.ifEmpty { u.parts.keys.toList() }
                val parts = numbers.map { u.parts[it] ?: throw S3Error(400, "InvalidPart", "One or more of the specified parts could not be found.") }
                val etag = "\"" + hex(MessageDigest.getInstance("MD5").digest(parts.fold(ByteArray(0)) { a, p -> a + digest(p) })) + "-${parts.size}\""
                val o = store(b, u.key, parts.fold(ByteArray(0)) { a, p -> a + p }, etag, u.headers, u.storageClass, parts.map { it.size.toLong() })
                b.uploads.remove(u.id)
                Resp(body = doc("CompleteMultipartUploadResult", t("Location", "/${b.name}/${u.key}") + t("Bucket", b.name) + t("Key", u.key) + t("ETag", etag)), headers = versionHeader(o))
            }
            else -> Resp(body = doc("ListPartsResult", t("Bucket", b.name) + t("Key", u.key) + t("UploadId", u.id) + t("IsTruncated", false) +
                u.parts.entries.joinToString("") { (n, p) -> e("Part", t("PartNumber", n) + t("ETag", md5(p)) + t("Size", p.size)) }))
        }
    }

    private fun listObjects(b: Bucket, r: Req): Resp {
        val prefix = r.query["prefix"] ?: ""
        val delimiter = r.query["delimiter"]?.ifEmpty { null }
        val after = r.query["continuation-token"] ?: r.query["start-after"] ?: ""
        // max-keys is taken as given, even above S3's cap of 1000, and the continuation token is
        // simply the last key or prefix returned, not an opaque token as in S3.
        val max = r.query["max-keys"]?.toInt() ?: 1000
        val withRestore = r.header("x-amz-optional-object-attributes")?.contains("RestoreStatus") == true
        val entries = b.objects.keys.filter { it.startsWith(prefix) && b.current(it) != null }.map { key ->
            val cut = delimiter?.let { key.indexOf(it, prefix.length) } ?: -1
            if (cut >= 0) key.substring(0, cut + delimiter!!.length) else key
        }.distinct().filter { it > after }
        val page = entries.take(max)
        val contents = page.mapNotNull { b.current(it) }.joinToString("") { o ->
            e("Contents", t("Key", o.key) + t("LastModified", o.modified) + t("ETag", o.etag) + t("Size", o.data.size) + t("StorageClass", o.storageClass) +
                (if (withRestore && o.restoreExpiry != null) e("RestoreStatus", t("IsRestoreInProgress", false) + t("RestoreExpiryDate", o.restoreExpiry)) else ""))
        }
        val prefixes = page.filter { b.current(it) == null }.joinToString("") { e("CommonPrefixes", t("Prefix", it)) }
        val truncated = entries.size > page.size
        return Resp(body = doc("ListBucketResult", t("Name", b.name) + t("Prefix", prefix) + t("Delimiter", delimiter) + t("MaxKeys", max) +
            t("KeyCount", page.size) + t("IsTruncated", truncated) + t("ContinuationToken", r.query["continuation-token"]) +
            t("NextContinuationToken", if (truncated) page.last() else null) + contents + prefixes))
    }

    private fun listVersions(b: Bucket, prefix: String): Resp {
        // All versions come back in one page with IsTruncated false, and key-marker, max-keys and
        // delimiter are ignored, where S3 pages after 1000.
        val items = b.objects.filterKeys { it.startsWith(prefix) }.values.flatMap { it.reversed() }.joinToString("") { o ->
            val common = t("Key", o.key) + t("VersionId", o.versionId) + t("IsLatest", o === b.objects[o.key]!!.last()) + t("LastModified", o.modified)
            if (o.deleteMarker) e("DeleteMarker", common + owner("Owner"))
            else e("Version", common + t("ETag", o.etag) + t("Size", o.data.size) + t("StorageClass", o.storageClass) + owner("Owner"))
        }
        return Resp(body = doc("ListVersionsResult", t("Name", b.name) + t("Prefix", prefix) + t("MaxKeys", 1000) + t("IsTruncated", false) + items))
    }

    private fun listUploads(b: Bucket, prefix: String): Resp {
        // Every matching upload is listed at once, where S3 pages after 1000 and honours key and
        // upload-id markers.
        val items = b.uploads.values.filter { it.key.startsWith(prefix) }.sortedBy { it.key }.joinToString("") { u ->
            e("Upload", t("Key", u.key) + t("UploadId", u.id) + owner("Initiator") + owner("Owner") + t("StorageClass", u.storageClass) + t("Initiated", u.initiated))
        }
        return Resp(body = doc("ListMultipartUploadsResult", t("Bucket", b.name) + t("Prefix", prefix) + t("MaxUploads", 1000) + t("IsTruncated", false) + items))
    }

    private fun restore(b: Bucket, r: Req): Resp {
        val o = find(b, r.key, r.query["versionId"])
        if (!o.archived) throw S3Error(403, "ObjectAlreadyInActiveTierError", "Restore is not allowed for the object's current storage class")
        val days = texts(r.body, "Days").firstOrNull()?.toLong() ?: 1
        val status = if (o.restoreExpiry == null) 202 else 200
        // The stand-in restores at once: the copy is readable until the expiry date.
        o.restoreExpiry = now().truncatedTo(ChronoUnit.DAYS).plus(days + 1, ChronoUnit.DAYS)
        return Resp(status)
    }

    private fun attributes(b: Bucket, r: Req): Resp {
        val o = find(b, r.key, r.query["versionId"])
        val wanted = r.header("x-amz-object-attributes")?.split(',')?.map { it.trim() } ?: emptyList()
        val marker = r.header("x-amz-part-number-marker")?.toInt() ?: 0
        val max = r.header("x-amz-max-parts")?.toInt() ?: 1000
        val parts = o.partSizes.mapIndexed { i, size -> i + 1 to size }.filter { it.first > marker }
        val page = parts.take(max)
        val body = (if ("ETag" in wanted) t("ETag", o.etag.trim('"')) else "") +
            (if ("ObjectParts" in wanted && o.partSizes.isNotEmpty()) e("ObjectParts", t("PartsCount", o.partSizes.size) + t("PartNumberMarker", marker) +
                t("NextPartNumberMarker", page.lastOrNull()?.first ?: marker) + t("MaxParts", max) + t("IsTruncated", parts.size > page.size) +
                page.joinToString("") { (n, size) -> e("Part", t("PartNumber", n) + t("Size", size)) }) else "") +
            (if ("StorageClass" in wanted) t("StorageClass", o.storageClass) else "") +
            (if ("ObjectSize" in wanted) t("ObjectSize", o.data.size) else "")
        return Resp(body = doc("GetObjectAttributesOutput", body), headers = versionHeader(o) + ("Last-Modified" to httpDate(o.modified)))
    }

    // SelectObjectContent over a CSV object: only `SELECT * FROM S3Object`, answered as Records, Stats and End events.
    private fun select(b: Bucket, r: Req): Resp {
        val o = find(b, r.key, null)
        val expression = texts(r.body, "Expression").firstOrNull() ?: ""
        if (!SELECT_ALL.matches(expression)) throw S3Error(400, "UnsupportedSqlOperation", "Encountered an unsupported SQL operation.")
        if (o.archived && o.restoreExpiry == null) throw S3Error(403, "InvalidObjectState", "The operation is not valid for the object's storage class")
        val headerInfo = texts(r.body, "FileHeaderInfo").firstOrNull() ?: "NONE"
        // The InputSerialization's delimiters and quoting and the OutputSerialization settings are
        // ignored: rows are split at newlines and returned as stored, where S3 parses the CSV as
        // described.
        val records = String(o.data).split('\n').map { it.removeSuffix("\r") }.filter { it.isNotEmpty() }
            .drop(if (headerInfo == "NONE") 0 else 1)
        val rows = records.joinToString("") { "$it\n" }.toByteArray()
        val stats = "<Stats><BytesScanned>${o.data.size}</BytesScanned><BytesProcessed>${o.data.size}</BytesProcessed><BytesReturned>${rows.size}</BytesReturned></Stats>"
        val buffer = SdkBuffer()
        event("Records", "application/octet-stream", rows).encode(buffer)
        event("Stats", "text/xml", stats.toByteArray()).encode(buffer)
        event("End", null, ByteArray(0)).encode(buffer)
        return Resp(body = buffer.readByteArray(), headers = mapOf("Content-Type" to "application/octet-stream"))
    }

    private fun event(type: String, contentType: String?, payload: ByteArray) = Message(listOfNotNull(
        Header(":message-type", HeaderValue.String("event")), Header(":event-type", HeaderValue.String(type)),
        contentType?.let { Header(":content-type", HeaderValue.String(it)) }), payload)

    private fun versionHeader(o: Obj) = if (o.versionId == "null") emptyMap() else mapOf("x-amz-version-id" to o.versionId)

    /**
     * Only x-amz-meta- headers and Content-Type are kept with the object; Cache-Control,
     * Content-Disposition, Content-Encoding and the like, which S3 stores and returns, are
     * dropped.
     */
    private fun userHeaders(r: Req) = r.x.requestHeaders.filterKeys { it.lowercase().startsWith("x-amz-meta-") || it.equals("Content-Type", true) }
        .map { (k, v) -> k.lowercase() to v.first() }.toMap()

    companion object {
        private const val REGION = "us-east-1"
        private const val OWNER_ID = "5e5f7a3b9c1d2e4f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7"
        private const val OWNER_NAME = "stand-in-owner"
        private val SELECT_ALL = Regex("(?i)\\s*SELECT\\s+\\*\\s+FROM\\s+S3Object\\s*;?\\s*")
        private val OBJECT_SUBRESOURCES = setOf("acl", "tagging", "legal-hold", "retention")
        // Bucket configurations: S3's error code for a missing one, or "<Root" where S3 answers with an empty document.
        private val CONFIGS = mapOf(
            "tagging" to "NoSuchTagSet", "cors" to "NoSuchCORSConfiguration", "policy" to "NoSuchBucketPolicy",
            "lifecycle" to "NoSuchLifecycleConfiguration", "encryption" to "ServerSideEncryptionConfigurationNotFoundError",
            "publicAccessBlock" to "NoSuchPublicAccessBlockConfiguration", "ownershipControls" to "OwnershipControlsNotFoundError",
            "website" to "NoSuchWebsiteConfiguration", "replication" to "ReplicationConfigurationNotFoundError",
            "object-lock" to "ObjectLockConfigurationNotFoundError", "intelligent-tiering" to "NoSuchConfiguration",
            "inventory" to "NoSuchConfiguration", "analytics" to "NoSuchConfiguration", "metrics" to "NoSuchConfiguration",
            "logging" to "<BucketLoggingStatus", "notification" to "<NotificationConfiguration", "versioning" to "<VersioningConfiguration",
            "accelerate" to "<AccelerateConfiguration")
        private val LIST_ROOTS = mapOf("intelligent-tiering" to "ListBucketIntelligentTieringConfigurationsOutput",
            "inventory" to "ListInventoryConfigurationsResult", "analytics" to "ListBucketAnalyticsConfigurationResult",
            "metrics" to "ListMetricsConfigurationsResult")

        private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        private fun requestId() = UUID.randomUUID().toString().replace("-", "").take(16).uppercase()
        private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
        private fun httpDate(i: Instant): String = DateTimeFormatter.RFC_1123_DATE_TIME.format(i.atOffset(ZoneOffset.UTC))
        private fun digest(data: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(data)
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        private fun md5(data: ByteArray) = "\"" + hex(digest(data)) + "\""
        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        private fun t(name: String, value: Any?) = if (value == null) "" else "<$name>${esc(value.toString())}</$name>"
        private fun e(name: String, inner: String) = "<$name>$inner</$name>"
        private fun owner(name: String) = e(name, t("ID", OWNER_ID) + t("DisplayName", OWNER_NAME))
        private fun doc(root: String, inner: String, ns: Boolean = true) = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<$root" +
            (if (ns) " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"" else "") + ">$inner</$root>").toByteArray()
        private fun inner(stored: ByteArray) = String(stored).replace(Regex("^\\s*<\\?xml[^>]*\\?>\\s*"), "")

        // The text of each element of that name in an XML request body.
        private fun texts(body: ByteArray, name: String): List<String> {
            if (body.isEmpty()) return emptyList()
            val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body.inputStream()).getElementsByTagName(name)
            return (0 until nodes.length).map { nodes.item(it).textContent.trim() }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: System.getProperty("s3.port", "0").toInt()
            val server = S3StandIn(port).start()
            println("S3 stand-in listening on http://127.0.0.1:${server.port}")
        }
    }
}
