package com.dorlario.app

// The whole catalog: the add-ons plus, optionally, a release of the app itself.
class CatalogIndex(val addons: List<CatalogAddon>, val app: AppRelease?)
