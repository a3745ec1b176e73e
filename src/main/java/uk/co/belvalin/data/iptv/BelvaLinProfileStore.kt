/*
 * Keeps a list of up to eight user profiles as one JSON string in private shared preferences,
 * together with the active profile id, a legacy owner id and two flags. Custom avatar JPEG files
 * are kept in a folder under the app's files directory. Each state-changing method reads the
 * stored state fresh. It then either returns that state unchanged or passes a changed copy through
 * saveState, which repairs the state, writes it and returns it. parseState makes the same repairs
 * on read, so stored JSON that cannot be parsed gives the default state. Imported avatars are
 * stored by their absolute path as avatarValue, and a replaced or deleted avatar's file is removed
 * only after the new state has been saved.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class BelvaLinProfileStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun loadState(): BelvaLinProfileState {
        // A missing key gives the default state, and any exception while parsing also falls back
        // to the default instead of reaching the caller.
        val raw = preferences.getString(KEY_STATE_JSON, null) ?: return BelvaLinProfileState()
        return runCatching { parseState(JSONObject(raw)) }
            .getOrDefault(BelvaLinProfileState())
    }

    /**
     * If profiles already exist, this only turns the feature on and fills in missing active and
     * legacy owner ids from the first profile. Otherwise it creates one profile (a blank name
     * becomes "Main") that is both active and legacy owner.
     */
    fun enableProfiles(firstProfileName: String = DEFAULT_FIRST_PROFILE_NAME): BelvaLinProfileState {
        val current = loadState()
        if (current.profiles.isNotEmpty()) {
            val activeId = current.activeProfile?.id ?: current.profiles.first().id
            return saveState(
                current.copy(
                    enabled = true,
                    activeProfileId = activeId,
                    legacyOwnerProfileId = current.legacyOwnerProfileId ?: current.profiles.first().id
                )
            )
        }

        val profile = newProfile(
            name = sanitiseProfileName(firstProfileName, DEFAULT_FIRST_PROFILE_NAME),
            avatarKind = BelvaLinProfileAvatarKind.BUILT_IN,
            avatarValue = "steel_blue"
        )
        return saveState(
            BelvaLinProfileState(
                enabled = true,
                activeProfileId = profile.id,
                legacyOwnerProfileId = profile.id,
                profiles = listOf(profile)
            )
        )
    }

    /**
     * The profiles are kept, so enabling the feature again brings them back.
     */
    fun disableProfiles(): BelvaLinProfileState =
        saveState(loadState().copy(enabled = false))

    fun createProfile(
        name: String? = null,
        avatarKind: BelvaLinProfileAvatarKind = BelvaLinProfileAvatarKind.BUILT_IN,
        avatarValue: String = "steel_blue"
    ): BelvaLinProfileState {
        val current = loadState()
        // At MAX_PROFILES the request is ignored and the current state is returned without a
        // write.
        if (current.profiles.size >= MAX_PROFILES) return current

        // The default name counts existing profiles, so with two profiles a null or blank name
        // gives "Profile 3".
        val profile = newProfile(
            name = sanitiseProfileName(name, "Profile ${current.profiles.size + 1}"),
            avatarKind = avatarKind,
            avatarValue = avatarValue.ifBlank { "steel_blue" }
        )
        // Creating a profile also turns the feature on. The new profile becomes active only when
        // no valid active profile exists.
        return saveState(
            current.copy(
                enabled = true,
                activeProfileId = current.activeProfile?.id ?: profile.id,
                legacyOwnerProfileId = current.legacyOwnerProfileId
                    ?: current.activeProfile?.id
                    ?: profile.id,
                profiles = current.profiles + profile
            )
        )
    }

    fun setActiveProfile(profileId: String): BelvaLinProfileState {
        val current = loadState()
        // An unknown id is ignored and nothing is written.
        if (current.profiles.none { it.id == profileId }) return current
        return saveState(current.copy(activeProfileId = profileId))
    }

    fun renameProfile(profileId: String, name: String): BelvaLinProfileState {
        val current = loadState()
        // A blank or whitespace-only name becomes "Profile". An unknown id still saves the state,
        // with no profile changed.
        val safeName = sanitiseProfileName(name, "Profile")
        return saveState(
            current.copy(
                profiles = current.profiles.map { profile ->
                    if (profile.id == profileId) profile.copy(name = safeName) else profile
                }
            )
        )
    }

    fun updateProfile(
        profileId: String,
        name: String,
        avatarKind: BelvaLinProfileAvatarKind,
        avatarValue: String
    ): BelvaLinProfileState {
        // A blank avatar value rejects the whole update, including the name change.
        if (avatarValue.isBlank()) return loadState()

        val current = loadState()
        val existing = current.profiles.firstOrNull { it.id == profileId } ?: return current
        // A blank new name keeps the existing name.
        val safeName = sanitiseProfileName(name, existing.name.ifBlank { "Profile" })
        val updated = current.copy(
            profiles = current.profiles.map { profile ->
                if (profile.id == profileId) {
                    profile.copy(
                        name = safeName,
                        avatarKind = avatarKind,
                        avatarValue = avatarValue
                    )
                } else {
                    profile
                }
            }
        )
        // The old file is deleted only after saving, so the saved state no longer refers to it.
        val saved = saveState(updated)
        // Only CUSTOM avatars own a file, and keeping the same path keeps the file.
        if (
            existing.avatarKind == BelvaLinProfileAvatarKind.CUSTOM &&
            existing.avatarValue != avatarValue
        ) {
            deleteCustomAvatarFile(existing.avatarValue)
        }
        return saved
    }

    fun setProfileAvatar(
        profileId: String,
        avatarKind: BelvaLinProfileAvatarKind,
        avatarValue: String
    ): BelvaLinProfileState {
        if (avatarValue.isBlank()) return loadState()

        val current = loadState()
        // An unknown id does not return early here: the state is saved unchanged, and existing
        // stays null, so no file is deleted.
        val existing = current.profiles.firstOrNull { it.id == profileId }
        val updated = current.copy(
            profiles = current.profiles.map { profile ->
                if (profile.id == profileId) {
                    profile.copy(avatarKind = avatarKind, avatarValue = avatarValue)
                } else {
                    profile
                }
            }
        )
        val saved = saveState(updated)
        if (
            existing?.avatarKind == BelvaLinProfileAvatarKind.CUSTOM &&
            existing.avatarValue != avatarValue
        ) {
            deleteCustomAvatarFile(existing.avatarValue)
        }
        return saved
    }

    fun deleteProfile(profileId: String): BelvaLinProfileState {
        val current = loadState()
        // The last remaining profile cannot be deleted.
        if (current.profiles.size <= 1) return current

        val existing = current.profiles.firstOrNull { it.id == profileId }
        val remaining = current.profiles.filterNot { it.id == profileId }
        // An id that matches no profile leaves the size unchanged, so nothing is written.
        if (remaining.size == current.profiles.size) return current

        // With profiles A, B and C and B active, deleting B makes A active. The else branch covers
        // an active id that is null or points at no profile.
        val nextActive = when {
            current.activeProfileId == profileId -> remaining.first().id
            current.activeProfileId in remaining.map { it.id } -> current.activeProfileId
            else -> remaining.first().id
        }
        // A deleted legacy owner hands ownership to the new active profile, not always to the
        // first profile.
        val nextOwner = when {
            current.legacyOwnerProfileId == profileId -> nextActive
            current.legacyOwnerProfileId in remaining.map { it.id } -> current.legacyOwnerProfileId
            else -> remaining.first().id
        }

        val saved = saveState(
            current.copy(
                activeProfileId = nextActive,
                legacyOwnerProfileId = nextOwner,
                profiles = remaining
            )
        )
        // The deleted profile's custom file is removed only after the new state is saved.
        if (existing?.avatarKind == BelvaLinProfileAvatarKind.CUSTOM) {
            deleteCustomAvatarFile(existing.avatarValue)
        }
        return saved
    }

    /**
     * Returns the path of a new square JPEG, or null if the Uri cannot be opened, holds no
     * decodable image, or the write fails. The stream is opened twice: once to read only the
     * dimensions, then again to decode.
     */
    fun importCustomAvatar(uri: Uri): String? {
        val resolver = appContext.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val boundsRead = runCatching {
            resolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
                true
            } ?: false
        }.getOrDefault(false)

        if (!boundsRead || bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // For a 4000x3000 photo the shortest side is 3000. Dividing by 1 gives 3000 and by 2 gives
        // 1500, both above 1536, so the loop stops at 4 (750). The decode is then about 1000x750,
        // and the sample size is always a power of two.
        val shortestSide = min(bounds.outWidth, bounds.outHeight)
        // Subsample large images so the shortest side stays near three times the avatar size.
        var sampleSize = 1
        while ((shortestSide / sampleSize) > CUSTOM_AVATAR_SIZE_PX * 3) {
            sampleSize *= 2
        }
        val sampledOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // A null stream or an image that cannot be decoded returns null.
        val sampled = resolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, sampledOptions)
        } ?: return null

        // A 1000x750 bitmap is cropped to 750x750 at left 125, top 0, and then scaled with
        // filtering to 512x512.
        val cropSize = min(sampled.width, sampled.height)
        val left = (sampled.width - cropSize) / 2
        val top = (sampled.height - cropSize) / 2
        val cropped = Bitmap.createBitmap(sampled, left, top, cropSize, cropSize)
        val scaled = if (cropped.width == CUSTOM_AVATAR_SIZE_PX) {
            cropped
        } else {
            Bitmap.createScaledBitmap(cropped, CUSTOM_AVATAR_SIZE_PX, CUSTOM_AVATAR_SIZE_PX, true)
        }

        val directory = avatarDirectory().apply { mkdirs() }
        // A random name makes every import a new file. The caller owns it until it is stored in a
        // profile or passed to discardImportedCustomAvatar.
        val output = File(directory, "avatar-${UUID.randomUUID()}.jpg")
        // compress returning false and any thrown exception both count as a failed write, so the
        // partial file is deleted below.
        val wrote = runCatching {
            output.outputStream().use { stream ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 91, stream)
            }
        }.getOrDefault(false)
        // createBitmap and createScaledBitmap may return their source bitmap, so identity checks
        // stop the same bitmap being recycled twice.
        if (scaled !== cropped) scaled.recycle()
        if (cropped !== sampled) cropped.recycle()
        sampled.recycle()

        if (!wrote) {
            output.delete()
            return null
        }
        return output.absolutePath
    }

    /**
     * Removes an imported file that was never assigned to a profile. The same directory check
     * applies.
     */
    fun discardImportedCustomAvatar(avatarValue: String) {
        deleteCustomAvatarFile(avatarValue)
    }

    fun setAskOnStartup(enabled: Boolean): BelvaLinProfileState =
        saveState(loadState().copy(askOnStartup = enabled))

    /**
     * Repeated ids keep their first occurrence and the list is cut to MAX_PROFILES. Missing or
     * dangling active and owner ids fall back to the first profile, and enabled is forced false
     * when the list is empty. The write goes through apply, and the caller gets exactly the state
     * that was written.
     */
    private fun saveState(state: BelvaLinProfileState): BelvaLinProfileState {
        val profiles = state.profiles
            .distinctBy { it.id }
            .take(MAX_PROFILES)
        val active = state.activeProfileId?.takeIf { id -> profiles.any { it.id == id } }
            ?: profiles.firstOrNull()?.id
        val legacyOwner = state.legacyOwnerProfileId
            ?.takeIf { id -> profiles.any { it.id == id } }
            ?: profiles.firstOrNull()?.id
        val normalised = state.copy(
            schemaVersion = SCHEMA_VERSION,
            enabled = state.enabled && profiles.isNotEmpty(),
            activeProfileId = active,
            legacyOwnerProfileId = legacyOwner,
            profiles = profiles
        )
        preferences.edit()
            .putString(KEY_STATE_JSON, stateToJson(normalised).toString())
            .apply()
        return normalised
    }

    private fun newProfile(
        name: String,
        avatarKind: BelvaLinProfileAvatarKind,
        avatarValue: String
    ): BelvaLinProfile = BelvaLinProfile(
        id = UUID.randomUUID().toString(),
        name = name,
        avatarKind = avatarKind,
        avatarValue = avatarValue
    )

    /**
     * Runs of whitespace collapse to one space before trimming and cutting to 24 characters, so "
     * Kids\t\tRoom " becomes "Kids Room".
     */
    private fun sanitiseProfileName(value: String?, fallback: String): String =
        value.orEmpty()
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(MAX_PROFILE_NAME_LENGTH)
            .ifBlank { fallback }

    private fun avatarDirectory(): File = File(appContext.filesDir, "belvalin-profiles/avatars")

    // Only files directly inside the avatar directory are ever deleted.
    private fun deleteCustomAvatarFile(avatarValue: String) {
        if (avatarValue.isBlank()) return
        // Canonical paths resolve ".." and symbolic links, so a value like avatars/../other.jpg
        // resolves outside the folder and is skipped. Failures to resolve a path skip the delete
        // quietly.
        val directory = runCatching { avatarDirectory().canonicalFile }.getOrNull() ?: return
        val file = runCatching { File(avatarValue).canonicalFile }.getOrNull() ?: return
        if (file.parentFile == directory) {
            runCatching { file.delete() }
        }
    }

    /**
     * org.json drops a key whose value is null, so a null id is simply absent. On read, optString
     * then returns an empty string, which falls back to the first profile.
     */
    private fun stateToJson(state: BelvaLinProfileState): JSONObject = JSONObject().apply {
        put("schemaVersion", SCHEMA_VERSION)
        put("enabled", state.enabled)
        put("askOnStartup", state.askOnStartup)
        put("activeProfileId", state.activeProfileId)
        put("legacyOwnerProfileId", state.legacyOwnerProfileId)
        put(
            "profiles",
            JSONArray().also { array ->
                state.profiles.forEach { profile ->
                    array.put(
                        JSONObject().apply {
                            put("id", profile.id)
                            put("name", profile.name)
                            put("avatarKind", profile.avatarKind.name)
                            put("avatarValue", profile.avatarValue)
                            put("createdAtEpochMs", profile.createdAtEpochMs)
                        }
                    )
                }
            }
        )
    }

    /**
     * Entries that are not objects or have a blank id are dropped. An unknown avatarKind becomes
     * BUILT_IN. A missing createdAtEpochMs takes the current time, which stays unfixed until the
     * state is saved again.
     */
    private fun parseState(root: JSONObject): BelvaLinProfileState {
        val array = root.optJSONArray("profiles") ?: JSONArray()
        val profiles = (0 until array.length())
            .mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val id = item.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                BelvaLinProfile(
                    id = id,
                    name = sanitiseProfileName(item.optString("name"), "Profile"),
                    avatarKind = runCatching {
                        BelvaLinProfileAvatarKind.valueOf(item.optString("avatarKind"))
                    }.getOrDefault(BelvaLinProfileAvatarKind.BUILT_IN),
                    avatarValue = item.optString("avatarValue", "steel_blue")
                        .ifBlank { "steel_blue" },
                    createdAtEpochMs = item.optLong(
                        "createdAtEpochMs",
                        System.currentTimeMillis()
                    )
                )
            }
            .distinctBy { it.id }
            .take(MAX_PROFILES)
        // The same id repair as in saveState, so reads never return a dangling active or owner id.
        val activeProfileId = root.optString("activeProfileId")
            .takeIf { it.isNotBlank() && profiles.any { profile -> profile.id == it } }
            ?: profiles.firstOrNull()?.id
        return BelvaLinProfileState(
            schemaVersion = SCHEMA_VERSION,
            enabled = root.optBoolean("enabled", false) && profiles.isNotEmpty(),
            askOnStartup = root.optBoolean("askOnStartup", false),
            activeProfileId = activeProfileId,
            legacyOwnerProfileId = root.optString("legacyOwnerProfileId")
                .takeIf { it.isNotBlank() && profiles.any { profile -> profile.id == it } }
                ?: profiles.firstOrNull()?.id,
            profiles = profiles
        )
    }

    /**
     * MAX_PROFILES caps the list on both read and write, and CUSTOM_AVATAR_SIZE_PX sets both the
     * output size and the sampling threshold.
     */
    companion object {
        private const val PREFERENCES_NAME = "belvalin_profiles"
        private const val KEY_STATE_JSON = "profile_state_json"
        const val DEFAULT_FIRST_PROFILE_NAME = "Main"
        const val CUSTOM_AVATAR_SIZE_PX = 512
        const val MAX_PROFILES = 8
        const val MAX_PROFILE_NAME_LENGTH = 24
        const val SCHEMA_VERSION = 1
    }
}
