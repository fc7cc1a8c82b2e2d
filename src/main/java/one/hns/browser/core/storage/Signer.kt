package one.hns.browser.core.storage
