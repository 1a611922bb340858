package cz.dortedex.cofile;

import android.net.Uri;

public final class DbContract  {
	public final static String AUTHORITY = "cz.dortedex.cofile.provider";

	
	public final static Uri CONTENT_URI_SELECT_FAVORITE = Uri.parse("content://" + AUTHORITY +"/"+ DbContract.SELECT_FAVORITE );
    public final static Uri CONTENT_URI_SELECT_COMPUTERS = Uri.parse("content://" + AUTHORITY +"/"+ DbContract.SELECT_COMPUTERS );
    public final static Uri CONTENT_URI_SELECT_FTP = Uri.parse("content://" + AUTHORITY +"/"+ DbContract.SELECT_FTP );

    public final static Uri CONTENT_URI_INSERT_FAVORITE = Uri.parse("content://" + AUTHORITY +"/"+ DbContract.INSERT_FAVORITE );
    public final static Uri CONTENT_URI_INSERT_COMPUTER = Uri.parse("content://" + AUTHORITY +"/"+ DbContract.INSERT_COMPUTER );
    public final static Uri CONTENT_URI_INSERT_FTP = Uri.parse("content://" + AUTHORITY +"/"+ DbContract.INSERT_FTP );

    public final static Uri CONTENT_URI_UPDATE_FAVORITE = Uri.parse("content://" + AUTHORITY +"/"+ DbContract.UPDATE_FAVORITE );
    public final static Uri CONTENT_URI_UPDATE_COMPUTER = Uri.parse("content://" + AUTHORITY +"/"+ DbContract.UPDATE_COMPUTER );
    public final static Uri CONTENT_URI_UPDATE_FTP = Uri.parse("content://" + AUTHORITY +"/"+ DbContract.UPDATE_FTP );

    public final static Uri CONTENT_URI_DELETE_FAVORITE = Uri.parse("content://" + AUTHORITY +"/"+ DbContract.DELETE_FAVORITE );
    public final static Uri CONTENT_URI_DELETE_COMPUTER = Uri.parse("content://" + AUTHORITY +"/"+ DbContract.DELETE_COMPUTER );
    public final static Uri CONTENT_URI_DELETE_FTP = Uri.parse("content://" + AUTHORITY +"/"+ DbContract.DELETE_FTP );


    /**
     * DbAdapter.getType returns MIME_TYPE_DIR for each of the three select URIs.
     */
    public static final String MIME_TYPE_DIR = "vnd.android.cursor.dir/vnd.cz.dortedex.cofile";
	public static final String MIME_TYPE_ITEM = "vnd.android.cursor.item/vnd.cz.dortedex.cofile";



	/**
	 * Each value becomes a path segment exactly as written, and the matcher compares it unchanged,
	 * so "SelectFTP" and "selectftp" are different paths.
	 */
	public static final String SELECT_FAVORITE 	= "SelectFAVORITE";
	public static final String SELECT_COMPUTERS 	= "SelectCOMPUTERS";
    public static final String SELECT_FTP= "SelectFTP";

    public static final String UPDATE_FAVORITE 	= "UpdateFAVORITE";
	public static final String UPDATE_COMPUTER 	= "UpdateComputer";
    public static final String UPDATE_FTP 	= "UpdateFTP";

	public static final String INSERT_FAVORITE 	= "InsertFAVORITE";
	public static final String INSERT_COMPUTER 	= "InsertComputer";
	public static final String INSERT_FTP 	= "InsertFTP";

	public static final String DELETE_FAVORITE 	= "DeleteFAVORITE";
	public static final String DELETE_COMPUTER 	= "DeleteComputer";
    public static final String DELETE_FTP 	= "DeleteFTP";


}
