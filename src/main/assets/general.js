// Script shared by the pages of SQL books (SQLStyleRecord.GENERAL_JS_INCLUDES); they need nothing of it yet.
