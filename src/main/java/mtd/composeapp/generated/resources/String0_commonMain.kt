/*
 * Maps each of 35 UI string names to a StringResource that points at one byte range inside a
 * single shared values/strings.commonMain.cvr file. Each resource is an extension property on
 * Res.string, built lazily on first read. The collector function reads every one of them to fill a
 * caller-supplied map keyed by the plain name. Name-based lookups go through that map and direct
 * code references use the properties, and both reach the same cached instance. The ranges are laid
 * end to end in the file, each starting one byte after the previous one ends.
 */
package mtd.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Fills the given map with one entry per string, keyed by the same name used as the resource key.
 * Reading each Res.string property runs its lazy initializer, so all 35 instances exist once this
 * call returns. Because put overwrites, existing entries under these keys are replaced, and
 * entries under any other key are left untouched.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // Entries are listed in alphabetical order of the names, which is not the byte order in the
  // file: logout comes before logout_app here, but its bytes follow those of logout_app.
  map.put("abort", Res.string.abort)
  map.put("about", Res.string.about)
  map.put("add_a_new_account", Res.string.add_a_new_account)
  map.put("app_name", Res.string.app_name)
  map.put("app_version", Res.string.app_version)
  map.put("back_button", Res.string.back_button)
  map.put("cancel", Res.string.cancel)
  map.put("change_accounting_periods", Res.string.change_accounting_periods)
  map.put("close", Res.string.close)
  map.put("common_library_version", Res.string.common_library_version)
  map.put("create_a_test_account", Res.string.create_a_test_account)
  map.put("create_an_agent_account", Res.string.create_an_agent_account)
  map.put("error", Res.string.error)
  map.put("get_business_list", Res.string.get_business_list)
  map.put("get_final_obligations", Res.string.get_final_obligations)
  map.put("get_itsa_obligations", Res.string.get_itsa_obligations)
  map.put("get_se_annual_submissions", Res.string.get_se_annual_submissions)
  map.put("information", Res.string.information)
  map.put("logout", Res.string.logout)
  map.put("logout_app", Res.string.logout_app)
  map.put("manage_accounts", Res.string.manage_accounts)
  map.put("manage_property_details", Res.string.manage_property_details)
  map.put("ok", Res.string.ok)
  map.put("open_app_data_folder", Res.string.open_app_data_folder)
  map.put("password_required", Res.string.password_required)
  map.put("put_se_annual_submissions", Res.string.put_se_annual_submissions)
  map.put("reset_hmrc_authority", Res.string.reset_hmrc_authority)
  map.put("save", Res.string.save)
  map.put("select_data_source", Res.string.select_data_source)
  map.put("show_business_detail", Res.string.show_business_detail)
  map.put("show_itsa_status", Res.string.show_itsa_status)
  map.put("tax_calculations", Res.string.tax_calculations)
  map.put("validate_fp", Res.string.validate_fp)
  map.put("warning", Res.string.warning)
  map.put("zip_app_data_folder", Res.string.zip_app_data_folder)
}

/**
 * Directory prefix shared by every resource path below. Each path appends
 * values/strings.commonMain.cvr, so all strings are read from one file and differ only in offset
 * and length.
 */
private const val MD: String = "composeResources/mtd.composeapp.generated.resources/"

/**
 * The annotation attaches an integer tied to this entry's content as metadata on the property;
 * nothing in this file reads it.
 */
@ResourceContentHash(1567715529)
internal val Res.string.abort: StringResource by lazy {
      // The first argument is the resource id, "string:" followed by the key, and the second is
      // the key itself, matching the name used in the collector map. The single ResourceItem has
      // an empty qualifier set, which makes it the default variant with no language, region or
      // theme condition. Its last two numbers are the byte offset and the length within the file.
      // The lazy delegate uses Kotlin's default synchronized mode, so the instance is built once,
      // on first access, even when several threads read it.
      StringResource("string:abort", "abort", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 21),
      ))
  }

@ResourceContentHash(1567724178)
internal val Res.string.about: StringResource by lazy {
      // Offsets chain from the entry before: abort starts at 10 with length 21, so its range ends
      // at 31 and this one starts at 32, one byte later.
      StringResource("string:about", "about", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32, 21),
      ))
  }

@ResourceContentHash(-634349698)
internal val Res.string.add_a_new_account: StringResource by lazy {
      // The same chain continues: about ends at 32 + 21 = 53, so this entry starts at 54. It runs
      // 49 bytes to 103, and app_name begins at 104.
      StringResource("string:add_a_new_account", "add_a_new_account", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54, 49),
      ))
  }

@ResourceContentHash(-786801910)
internal val Res.string.app_name: StringResource by lazy {
      StringResource("string:app_name", "app_name", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104, 28),
      ))
  }

@ResourceContentHash(-875260290)
internal val Res.string.app_version: StringResource by lazy {
      StringResource("string:app_version", "app_version", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133, 43),
      ))
  }

@ResourceContentHash(-507690378)
internal val Res.string.back_button: StringResource by lazy {
      StringResource("string:back_button", "back_button", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 177, 27),
      ))
  }

@ResourceContentHash(-1320945082)
internal val Res.string.cancel: StringResource by lazy {
      StringResource("string:cancel", "cancel", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 205, 22),
      ))
  }

@ResourceContentHash(1427320495)
internal val Res.string.change_accounting_periods: StringResource by lazy {
      // Lengths vary from entry to entry, so a start offset cannot be worked out from position
      // alone. It equals the first offset plus all earlier lengths, with one extra byte per gap:
      // cancel ends at 205 + 22 = 227, so this entry starts at 228.
      StringResource("string:change_accounting_periods", "change_accounting_periods", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 228, 69),
      ))
  }

@ResourceContentHash(111733814)
internal val Res.string.close: StringResource by lazy {
      StringResource("string:close", "close", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 298, 21),
      ))
  }

@ResourceContentHash(180831015)
internal val Res.string.common_library_version: StringResource by lazy {
      StringResource("string:common_library_version", "common_library_version", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 320, 62),
      ))
  }

@ResourceContentHash(932520904)
internal val Res.string.create_a_test_account: StringResource by lazy {
      StringResource("string:create_a_test_account", "create_a_test_account", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 383, 73),
      ))
  }

@ResourceContentHash(-2127895395)
internal val Res.string.create_an_agent_account: StringResource by lazy {
      StringResource("string:create_an_agent_account", "create_an_agent_account", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 457, 87),
      ))
  }

@ResourceContentHash(-94253926)
internal val Res.string.error: StringResource by lazy {
      StringResource("string:error", "error", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 545, 21),
      ))
  }

@ResourceContentHash(1152560111)
internal val Res.string.get_business_list: StringResource by lazy {
      StringResource("string:get_business_list", "get_business_list", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 567, 49),
      ))
  }

@ResourceContentHash(699073705)
internal val Res.string.get_final_obligations: StringResource by lazy {
      StringResource("string:get_final_obligations", "get_final_obligations", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 617, 57),
      ))
  }

@ResourceContentHash(-919830866)
internal val Res.string.get_itsa_obligations: StringResource by lazy {
      StringResource("string:get_itsa_obligations", "get_itsa_obligations", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 675, 60),
      ))
  }

@ResourceContentHash(933438649)
internal val Res.string.get_se_annual_submissions: StringResource by lazy {
      StringResource("string:get_se_annual_submissions", "get_se_annual_submissions", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 736, 69),
      ))
  }

@ResourceContentHash(1125149261)
internal val Res.string.information: StringResource by lazy {
      StringResource("string:information", "information", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 806, 35),
      ))
  }

@ResourceContentHash(691852147)
internal val Res.string.logout: StringResource by lazy {
      StringResource("string:logout", "logout", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 881, 22),
      ))
  }

@ResourceContentHash(12762262)
internal val Res.string.logout_app: StringResource by lazy {
      // Although declared after logout, this range comes first in the file. information ends at
      // 806 + 35 = 841, so this one starts at 842 and ends at 880, and logout then starts at 881.
      // Offsets therefore follow byte order, not the order of these declarations.
      StringResource("string:logout_app", "logout_app", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 842, 38),
      ))
  }

@ResourceContentHash(-1395331107)
internal val Res.string.manage_accounts: StringResource by lazy {
      StringResource("string:manage_accounts", "manage_accounts", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 904, 43),
      ))
  }

@ResourceContentHash(654176318)
internal val Res.string.manage_property_details: StringResource by lazy {
      StringResource("string:manage_property_details", "manage_property_details", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 948, 55),
      ))
  }

@ResourceContentHash(2552198)
internal val Res.string.ok: StringResource by lazy {
      // This is the shortest entry, at 14 bytes. It starts at 1004, one byte past the end of
      // manage_property_details at 948 + 55 = 1003.
      StringResource("string:ok", "ok", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1004, 14),
      ))
  }

@ResourceContentHash(-327326226)
internal val Res.string.open_app_data_folder: StringResource by lazy {
      StringResource("string:open_app_data_folder", "open_app_data_folder", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1019, 56),
      ))
  }

@ResourceContentHash(1253303755)
internal val Res.string.password_required: StringResource by lazy {
      StringResource("string:password_required", "password_required", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1076, 49),
      ))
  }

@ResourceContentHash(909700440)
internal val Res.string.put_se_annual_submissions: StringResource by lazy {
      StringResource("string:put_se_annual_submissions", "put_se_annual_submissions", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1126, 65),
      ))
  }

@ResourceContentHash(578878282)
internal val Res.string.reset_hmrc_authority: StringResource by lazy {
      StringResource("string:reset_hmrc_authority", "reset_hmrc_authority", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1192, 56),
      ))
  }

@ResourceContentHash(1293511808)
internal val Res.string.save: StringResource by lazy {
      StringResource("string:save", "save", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1249, 20),
      ))
  }

@ResourceContentHash(240724417)
internal val Res.string.select_data_source: StringResource by lazy {
      // save ends at 1249 + 20 = 1269, so this range begins at 1270, and its length of 54 puts the
      // next start, show_business_detail, at 1325.
      StringResource("string:select_data_source", "select_data_source", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1270, 54),
      ))
  }

@ResourceContentHash(-741062932)
internal val Res.string.show_business_detail: StringResource by lazy {
      StringResource("string:show_business_detail", "show_business_detail", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1325, 48),
      ))
  }

@ResourceContentHash(-176396579)
internal val Res.string.show_itsa_status: StringResource by lazy {
      StringResource("string:show_itsa_status", "show_itsa_status", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1374, 48),
      ))
  }

@ResourceContentHash(211259058)
internal val Res.string.tax_calculations: StringResource by lazy {
      StringResource("string:tax_calculations", "tax_calculations", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1423, 48),
      ))
  }

@ResourceContentHash(497930401)
internal val Res.string.validate_fp: StringResource by lazy {
      StringResource("string:validate_fp", "validate_fp", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1472, 47),
      ))
  }

@ResourceContentHash(-1813572000)
internal val Res.string.warning: StringResource by lazy {
      StringResource("string:warning", "warning", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1520, 27),
      ))
  }

@ResourceContentHash(1934575632)
internal val Res.string.zip_app_data_folder: StringResource by lazy {
      // This entry has the highest offset here. It starts at 1548, one byte past the end of
      // warning at 1520 + 27 = 1547, and its 59 bytes take it to 1607.
      StringResource("string:zip_app_data_folder", "zip_app_data_folder", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1548, 59),
      ))
  }
