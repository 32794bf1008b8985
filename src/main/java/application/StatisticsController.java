/*
 * Shows a window listing the local node's membership neighbors and the hosts of three protocols,
 * kept in step with events from the membership monitor. Monitor callbacks may run on any thread
 * and only put events on an unbounded queue. One daemon updater thread, started by the first show,
 * polls Main.logic each second until all three hosts are known, then takes events one at a time
 * and hands each to the JavaFX thread with Platform.runLater. Only that thread edits hostList, the
 * table's backing list. loadScene must build the controller before show or isOpen are used.
 */
package application;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.utils.memebership.monitor.listener.MembershipMonitorListener;
import pt.unl.fct.di.novasys.network.data.Host;

public class StatisticsController implements MembershipMonitorListener {

	/**
	 * Times in the since column use this pattern in the system default zone, with millisecond
	 * precision.
	 */
	public static final String PATTERN_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	
	private Logger logger = LogManager.getLogger(StatisticsController.class);

	@FXML
	private TableView<NeighborData> neighbors;
	@FXML
	private TableColumn<NeighborData,Number> neighborsIDs;	
	@FXML
	private TableColumn<NeighborData,String> neighborsHosts;
	@FXML
	private TableColumn<NeighborData,String> neighborsSince;
	
	@FXML
	private Button ok;
	
    @FXML 
    private TextField eagerGossipHost;
	@FXML 
	private TextField antiEntropyHost;
	@FXML 
	private TextField hyparviewHost;
    
    /**
     * Set by the updater thread and read by render on the FX thread; while any of the three is
     * null the updater keeps polling instead of reading the queue.
     */
    private Host membershipHost;
    private Host gossipHost;
    private Host aeHost;
    
    private Stage stage;


	/**
	 * One table row: a neighbor's host text, whether it is up (green) or down (red), its display
	 * position idx, and when it last went up or down, or ? if unknown.
	 */
	private class NeighborData implements Comparable<NeighborData>{
		
		public final boolean active;
		/**
		 * Not final because the up and down handlers copy the idx of the row they replace, so the
		 * host keeps its place.
		 */
		public int idx;
		public final String host;
		public final String since;
		
		public NeighborData(boolean active, int idx, Host host, boolean stamp) {
			this.active = active;
			this.idx = idx;
			this.host = host.toString();
			// stamp true records the current time; false is used for hosts first seen in a full
			// neighbor set and shows ?.
			if( stamp ) {
			
				this.since = DateTimeFormatter.ofPattern(PATTERN_FORMAT).withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(System.currentTimeMillis()));
			
			} else {
				since = "?";
			}
			
		}
		
		public NeighborData(boolean active, int idx, Host host, String date) {
			this.active = active;
			this.idx = idx;
			this.host = host.toString();
			since = date;
		}
		
		public NeighborData(boolean active, int idx, String host, String date) {
			this.active = active;
			this.idx = idx;
			this.host = host;
			since = date;
		}
		
		/**
		 * Rows are equal when their host strings match, whatever their state, index or time; the
		 * up and down handlers use this to find the row to replace.
		 */
		@Override
		public boolean equals(Object o) {
			
			if( o instanceof NeighborData ) {
				NeighborData nd = (NeighborData) o;
				return nd.host.equals( this.host );
			}
			return false;
		}

		/**
		 * Orders by idx only, which is how the full-set update rebuilds rows in their shown order.
		 */
		@Override
		public int compareTo(NeighborData o) {
			return Integer.valueOf(idx).compareTo(o.idx);
		}
		
	}

	
	/**
	 * Backing list of the table; only changed inside Platform.runLater tasks.
	 */
	private ObservableList<NeighborData> hostList = FXCollections.observableArrayList();
	private Thread updater;
	/**
	 * Holds Set<Host>, NeighborUp or NeighborDown objects in arrival order; anything else is
	 * logged and dropped by the updater.
	 */
	private BlockingQueue<Object> queue = new LinkedBlockingDeque<>();
	
	/**
	 * Runs on the FX thread; a field whose host is still null is cleared rather than left with old
	 * text.
	 */
	private void render() {
		
	    if (membershipHost != null) {	    	
	    	hyparviewHost.setText( membershipHost.toString());
	    } else {
	    	hyparviewHost.clear();
	    }
	    
	    if (gossipHost != null) {
	    	eagerGossipHost.setText( gossipHost.toString());
	    } else {
	    	eagerGossipHost.clear();
	    }

	    if (aeHost != null) {
	    	antiEntropyHost.setText( aeHost.toString());
	    } else {
	    	antiEntropyHost.clear();
	    }
	    

	}

	/**
	 * Called by FXMLLoader after the annotated fields are injected; binds each column to a
	 * NeighborData field and installs cell factories that color text by the row's active flag.
	 */
	@FXML
	public void initialize() {

		
		// Closing only hides the stage; show can open it again, and the updater keeps running
		// meanwhile.
		ok.setOnAction(event -> stage.close());
		
		neighborsIDs.setCellValueFactory(param -> {
			return new SimpleIntegerProperty(param.getValue().idx);
		});
		
		neighborsHosts.setCellValueFactory(param -> {
			return new SimpleStringProperty(param.getValue().host);
		});

		neighborsSince.setCellValueFactory(param -> {
			return new SimpleStringProperty(param.getValue().since);
		});

		neighborsIDs.setCellFactory(new Callback<TableColumn<NeighborData, Number>, TableCell<NeighborData, Number>>() {
			@Override
			public TableCell<NeighborData, Number> call(TableColumn<NeighborData, Number> param) {
				
				return new TableCell<StatisticsController.NeighborData, Number>() {
					@Override
					public void updateItem(Number n, boolean empty) {
						super.updateItem(n, empty);
						// Cells are reused as the table scrolls, so an empty cell must clear both
						// text and fill or it would keep a previous row's look.
						if (!isEmpty() && n != null) {
							// Text is drawn three points larger than the default font.
							this.setFont(new Font(Font.getDefault().getName(), Font.getDefault().getSize()+3));

							if (this.getTableRow().getItem().active) {
								this.setTextFill(Color.GREEN);
								
							} else {
								this.setTextFill(Color.RED);
							}
							setText(n.toString());
						
						} else {
							setText(null);
							setTextFill(null);
						}
					}
				};
			}

		});

		// Same coloring as the id column, applied to the host text.
		neighborsHosts.setCellFactory(new Callback<TableColumn<NeighborData, String>, TableCell<NeighborData, String>>() {
			@Override
			public TableCell<NeighborData, String> call(TableColumn<NeighborData, String> param) {
				
				return new TableCell<StatisticsController.NeighborData, String>() {
					@Override
					public void updateItem(String s, boolean empty) {
						super.updateItem(s, empty);
						if (!isEmpty() && s != null) {
							this.setFont(new Font(Font.getDefault().getName(), Font.getDefault().getSize()+3));

							if (this.getTableRow().getItem().active) {
								this.setTextFill(Color.GREEN);
							} else {
								this.setTextFill(Color.RED);
							}
							setText(s);
						} else {
							setText(null);
							setTextFill(null);
						}
					}
				};
			}
			
		});

		neighborsSince.setCellFactory(new Callback<TableColumn<NeighborData, String>, TableCell<NeighborData, String>>() {
			@Override
			public TableCell<NeighborData, String> call(TableColumn<NeighborData, String> param) {
				
				return new TableCell<StatisticsController.NeighborData, String>() {
					@Override
					public void updateItem(String s, boolean empty) {
						super.updateItem(s, empty);
						if (!isEmpty() && s != null) {
							this.setFont(new Font(Font.getDefault().getName(), Font.getDefault().getSize()+3));

							if (this.getTableRow().getItem().active) {
								this.setTextFill(Color.GREEN);
								
							} else {
								this.setTextFill(Color.RED);
							}
							setText(s);
						} else {
							setText(null);
							setTextFill(null);
						}
					}
				};
			}
			
		});
		
		this.neighbors.setItems(hostList);
		// Columns are resized together to fill the table's width.
		this.neighbors.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
		
	}

    /**
     * Hides the window; events keep updating the list in the background.
     */
    @FXML
    public void handleMenuCloseAction() {
    	stage.hide();
    }
    
    /**
     * Loading Statistics.fxml creates this controller and runs initialize; it is then registered
     * with Main.logic as the membership listener and placed in a non-modal stage. Events that
     * arrive before show wait in the queue.
     */
    public static StatisticsController loadScene() throws IOException {
		
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(StatisticsController.class.getResource("Statistics.fxml"));
		Parent root = loader.load();
		StatisticsController sc = loader.getController();
		
		Main.logic.setMembershipListener( sc );
		
		Stage stage = new Stage();
		stage.setTitle("Operational Information");
		stage.setScene(new Scene(root));
		stage.initModality(Modality.NONE);
		
		sc.setStage(stage); 
		
		return sc;
    	
    }
	
	private void setStage(Stage stage) {
		this.stage = stage;
	}
	
	/**
	 * Only the first call starts the updater; later calls just show the stage again.
	 */
	public void show() {
		this.stage.show();
		if( updater != null ) return;
		
		updater = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				while(true) {
					
					// Until all three hosts are known, queued events wait; each pass asks
					// Main.logic again and redraws the fields.
					if( membershipHost == null || gossipHost == null || aeHost == null) {
						
						synchronized(this) {
						
							membershipHost = Main.logic.getMembershipHost();
							gossipHost = Main.logic.getGossipHost();
							aeHost = Main.logic.getAntiEntropyHost();

							Platform.runLater(() -> render());
						}

						try {
							// An interrupt only cuts the wait short; the loop goes on.
							Thread.sleep(Duration.ofSeconds(1));
						} catch (InterruptedException e) {}

					} else {
					
						Object o;
						try {
							// Blocks until a listener callback enqueues something; an interrupt
							// goes back to the loop top.
							o = queue.take();
						} catch (InterruptedException e) {continue;}
						
						if( o instanceof Set) {
							
							// Rebuilds the list from a full neighbor set: rows still in the set
							// keep their idx order and time, are marked up and renumbered from 0;
							// other rows are dropped; new hosts follow in the set's iteration
							// order with ? as time. E.g. rows A(0), B(1), C(2) and set {C, D} give
							// C(0) and D(1, ?).
							Runnable t = new Runnable() {
								
								@SuppressWarnings("unchecked")
								Set<Host> neigh = (Set<Host>) o;
								
								@Override
								public void run() {
									
									TreeSet<NeighborData> orderedSet = new TreeSet<NeighborData>();
									// Sorting the current rows by idx keeps their shown order
									// before the list is cleared.
									orderedSet.addAll(hostList);

									HashSet<String> neighborsStrings = new HashSet<>();
									for( Host h : neigh ) {
										neighborsStrings.add( h.toString());
									}
									
									hostList.clear();
									for( NeighborData nd : orderedSet) {
										if( neighborsStrings.contains(nd.host)) {
											hostList.add( new NeighborData( true, hostList.size(), nd.host, nd.since ) );
											// Removing matched hosts leaves only new ones for the
											// second loop.
											neighborsStrings.remove( nd.host );
										}
									}
									for( Host h : neigh ) {
										if( neighborsStrings.contains( h.toString())) 
											hostList.add( new NeighborData( true, hostList.size(), h, false )) ;
									}
								}
							};
							
							Platform.runLater( t );
							
						} else if( o instanceof NeighborUp) {
							
							NeighborUp nup = (NeighborUp) o;
							
							// Marks the host up with the current time: a row with the same host is
							// replaced in place keeping its idx, otherwise a new row is appended.
							Runnable t = new Runnable() {
								@Override
								public void run() {
									NeighborData nd = new NeighborData(true, hostList.size(), nup.getPeer(), true);
									for( int i = 0; i < hostList.size(); i++) {
										if( hostList.get(i).equals( nd )) {
											nd.idx = hostList.get(i).idx;
											hostList.set(i, nd);
											neighbors.setItems(hostList);
											return;
										}
									}
									// idx was set to the list size, so this inserts at the end.
									hostList.add(nd.idx, nd);
									neighbors.setItems(hostList);
								}
							};
							
							Platform.runLater( t );
						
						} else if( o instanceof NeighborDown) {
							
							NeighborDown ndw = (NeighborDown) o;
							
							// Same as the up case but marks the row down; a host not yet listed
							// gets a new red row.
							Runnable r = new Runnable() {
								@Override
								public void run() {
									NeighborData nd = new NeighborData(false, hostList.size(), ndw.getPeer(), true);
									for( int i = 0; i < hostList.size(); i++) {
										if( hostList.get(i).equals( nd )) {
											nd.idx = hostList.get(i).idx;
											hostList.set(i, nd);
											neighbors.setItems(hostList);
											return;
										}
									}
									hostList.add(nd.idx, nd);
									neighbors.setItems(hostList);
								}								
							};
							
							Platform.runLater( r );
							
						} else {
							logger.error( "Unexpected object in queue: " + o.getClass().getCanonicalName());
						}
					}
				}
			}
		});
		
		// Daemon so the endless loop does not keep the JVM alive after the application exits.
		updater.setDaemon(true);
		updater.start();
	}
	
	
	/**
	 * May be called from the monitor's thread; adding to the unbounded queue does not block, and
	 * all UI work is left to the updater.
	 */
	@Override
	public void neighborUP(Host h) {
		queue.add( new NeighborUp( h) );
	}

	@Override
	public void neighborDOWN(Host h) {
		queue.add( new NeighborDown( h) );
	}

	/**
	 * The set is queued as given and read later on the FX thread.
	 */
	@Override
	public void currentNeighbors(Set<Host> neighbors) {
		queue.add( neighbors  );
	}

	/**
	 * Valid only after loadScene has set the stage.
	 */
	public boolean isOpen() {	
		return stage.isShowing();
	}

}
