var LANG = {
    newDir: "%%DIR_NEW_TITLE%%",
    rename: "%%DIR_RENAME_TITLE%%",
    upload: "%%DIR_UPLOAD_TITLE%%",
    del: "%%DIR_DELETE_QUESTION%%"
};
